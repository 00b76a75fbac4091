/*
 * Wraps one response code so callers can test for success without comparing numbers. Every code
 * but 0 counts as failure, USER_CANCELED included.
 */
package com.chartboost.sdk.impl;

/**
 * A billing response code with its message. 0 is success; positive codes are the billing
 * service's, negative ones the client's own.
 */
public class BillingResult
{
    static final int OK = 0;
    public static final int USER_CANCELED = 1;
    static final int BILLING_UNAVAILABLE = 3;
    static final int REMOTE_ERROR = -1001;
    static final int BAD_RESPONSE = -1002;

    private final int response;
    private final String message;

    public BillingResult(int response, String message)
    {
        this.response = response;
        // A null message becomes a generic one that carries the code, such as "Billing response
        // 3", so getMessage never returns null.
        this.message = message != null ? message : "Billing response " + response;
    }

    public boolean isSuccess()
    {
        return response == OK;
    }

    public boolean isFailure()
    {
        return !isSuccess();
    }

    public int getResponse()
    {
        return response;
    }

    public String getMessage()
    {
        return message;
    }
}
