/*
 * Fixed set of seven log subcategory constants, from ShowCts to LicenseError.
 */
package mobi.ixvavio.rnd.domain;

public enum SubLogCategory {
    ShowCts,
    QueryInventory,
    ClickedJoin,
    PurchaseFinished,
    PayloadError,
    ApiError,
    LicenseError
}
