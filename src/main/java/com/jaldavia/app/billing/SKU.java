/*
 * Gson target for one SKU details JSON entry, plus a helper that trims the title.
 */
package com.jaldavia.app.billing;

import nl.littlerobots.squadleader.Keep;

@Keep
public class SKU {
    public String productId;
    public String type;
    public String price;
    public String description;
    public String title;
    public String price_amount_micros;
    public String price_currency_code;

    public String getProductTitleOnly() {
        // Cuts at the last '(' and also drops the character before it. Example: "Gold (My App)"
        // becomes "Gold".
        if (title.indexOf('(') > -1) {
            return title.substring(0, title.lastIndexOf('(') - 1);
        }
        return title;
    }
}
