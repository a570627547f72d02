/*
 * Declares three named constants with no fields or behaviour.
 */
package app.state;

public enum ResumeState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED
}
