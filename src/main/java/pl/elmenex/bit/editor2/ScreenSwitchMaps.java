/*
 * Holds two tables that turn an enum constant's ordinal into a small case number. Main screen
 * modes map NORMAL, SOUNDSETUP and MIDISETUP to 1, 2 and 3, and purchase states map PURCHASED and
 * NOT_PURCHASED to 1 and 2. Both arrays are filled once, in the static initializer, when the class
 * loads, and a constant left unset reads 0.
 */
package pl.elmenex.bit.editor2;

/**
 * Switch maps translating main screen modes and purchase states to case indices.
 */
public final class ScreenSwitchMaps {

    public static final int[] $SwitchMap$pl$elmenex$bit$mainActivity$MainActivityPresenter$Screen = new int[pl.elmenex.bit.mainActivity.MainActivityPresenter.Screen.values().length];

    /**
     * Created in the static initializer after the screen table is filled, and sized by
     * PurchaseState.values().length so every constant's ordinal is a valid index.
     */
    public static final int[] $SwitchMap$pl$elmenex$bit$billing$RxBillingRepository$PurchaseState;

    static {
        $SwitchMap$pl$elmenex$bit$mainActivity$MainActivityPresenter$Screen[pl.elmenex.bit.mainActivity.MainActivityPresenter.Screen.NORMAL.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$mainActivity$MainActivityPresenter$Screen[pl.elmenex.bit.mainActivity.MainActivityPresenter.Screen.SOUNDSETUP.ordinal()] = 2;
        $SwitchMap$pl$elmenex$bit$mainActivity$MainActivityPresenter$Screen[pl.elmenex.bit.mainActivity.MainActivityPresenter.Screen.MIDISETUP.ordinal()] = 3;
        $SwitchMap$pl$elmenex$bit$billing$RxBillingRepository$PurchaseState = new int[pl.elmenex.bit.billing.RxBillingRepository.PurchaseState.values().length];
        $SwitchMap$pl$elmenex$bit$billing$RxBillingRepository$PurchaseState[pl.elmenex.bit.billing.RxBillingRepository.PurchaseState.PURCHASED.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$billing$RxBillingRepository$PurchaseState[pl.elmenex.bit.billing.RxBillingRepository.PurchaseState.NOT_PURCHASED.ordinal()] = 2;
    }

}
