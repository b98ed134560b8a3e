/*
 * Checked exception that carries a nonzero billing response code in its message.
 */
package com.jaldavia.app.billing;

public class BillingException extends Exception {
    public BillingException(int responseCode) {
        super("Response code = " + responseCode);
    }
}
