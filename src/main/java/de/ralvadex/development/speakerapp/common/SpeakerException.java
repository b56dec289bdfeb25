/*
 * A checked exception that can carry an optional reason message.
 */
package de.ralvadex.development.speakerapp.common;

public class SpeakerException extends Exception {
    public SpeakerException() {}
    public SpeakerException(String aReason) {
        super(aReason);
    }
}
