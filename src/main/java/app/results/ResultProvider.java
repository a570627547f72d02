/*
 * Declares a provider of two asynchronous Task results, one selected by a flag.
 */
package app.results;

import com.google.android.gms.tasks.Task;

public interface ResultProvider {
    Task getPrimary();

    Task getSecondary(boolean flag);
}
