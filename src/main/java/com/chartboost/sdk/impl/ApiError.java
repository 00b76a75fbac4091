/*
 * Describes a failed server request by its status and message, and decides from the status alone
 * whether another try can help.
 */
package com.chartboost.sdk.impl;

/**
 * Why a request got no usable answer. Status 0 means no answer at all.
 */
public class ApiError
{
    private final int status;
    private final String message;

    public ApiError(int status, String message)
    {
        this.status = status;
        this.message = message;
    }

    /**
     * No answer or a server fault may pass on a later try; a refused or malformed answer will not.
     */
    public boolean isRetryable()
    {
        // Example: 0 or 503 gives true; 404 or 499 gives false.
        return status == 0 || status >= 500;
    }

    public String toString()
    {
        return "ApiError " + status + ": " + message;
    }
}
