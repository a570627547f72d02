package app.results;

import async.AsyncResult;

public interface ResultProvider {
    AsyncResult getPrimary();

    /**
     * Supplies a second asynchronous result, selected by the flag, alongside the primary one.
     */
    AsyncResult getSecondary(boolean flag);
}
