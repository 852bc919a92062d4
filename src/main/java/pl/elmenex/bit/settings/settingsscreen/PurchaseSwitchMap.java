/*
 * Holds one table from a purchase state's ordinal to a case number, filled once at class load:
 * PURCHASED gives 1, NOT_PURCHASED gives 2, and a constant left unset reads 0 because a new int
 * array starts zeroed.
 */
package pl.elmenex.bit.settings.settingsscreen;

/**
 * Switch map translating purchase states to case indices.
 */
public final class PurchaseSwitchMap {

    public static final int[] $SwitchMap$pl$elmenex$bit$billing$RxBillingRepository$PurchaseState = new int[pl.elmenex.bit.billing.RxBillingRepository.PurchaseState.values().length];

    static {
        $SwitchMap$pl$elmenex$bit$billing$RxBillingRepository$PurchaseState[pl.elmenex.bit.billing.RxBillingRepository.PurchaseState.PURCHASED.ordinal()] = 1;
        $SwitchMap$pl$elmenex$bit$billing$RxBillingRepository$PurchaseState[pl.elmenex.bit.billing.RxBillingRepository.PurchaseState.NOT_PURCHASED.ordinal()] = 2;
    }
}
