/*
 * Checked exception that wraps an IabResult and takes that result's message as its own. It can
 * also chain a cause, and the int-and-String constructors build the IabResult first.
 */
package com.dalrorio.pm.billing;

public class BillingResultException extends Exception {
    IabResult result;

    public BillingResultException(IabResult result) {
        // Delegates with a null cause, so getCause() returns null.
        this(result, null);
    }

    public BillingResultException(int response, String message) {
        this(new IabResult(response, message));
    }

    public BillingResultException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    public BillingResultException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabResult getResult() { return result; }
}
