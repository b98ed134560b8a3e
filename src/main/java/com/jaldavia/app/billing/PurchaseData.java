/*
 * Gson target for one purchase JSON entry; isValid treats every purchaseState except 1 as valid.
 */
package com.jaldavia.app.billing;

import nl.littlerobots.squadleader.Keep;

@Keep
public class PurchaseData {
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public String productId;

    public boolean isValid() {
        return purchaseState != 1;
    }
}
