/*
 * Holds a billing response code with a message and turns the code into readable text. Success
 * means exactly code 0. Every other code, from the store or one of IabHelper's negative codes, is
 * a failure.
 */
package de.ralvadex.development.speakerapp.common;

/**
 * The outcome of an in-app billing operation: the store's response code and a message.
 */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, new IabResult(3, "Billing service unavailable") prints "Billing service
        // unavailable (response 3: Billing unavailable)".
        return message + " (response " + response + ": " + describe(response) + ")";
    }

    private static String describe(int response) {
        switch (response) {
            case IabHelper.BILLING_RESPONSE_RESULT_OK: return "OK";
            case IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED: return "User canceled";
            case IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "Billing unavailable";
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE: return "Item unavailable";
            case IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "Item already owned";
            case IabHelper.IABHELPER_REMOTE_EXCEPTION: return "Remote exception";
            case IabHelper.IABHELPER_BAD_RESPONSE: return "Bad response";
            case IabHelper.IABHELPER_VERIFICATION_FAILED: return "Signature verification failed";
            case IabHelper.IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            // A code with no case of its own, such as 2 or 5, reads as "Error".
            default: return "Error";
        }
    }
}
