package app.res;

/**
 * The same holder as {@link StringIds}, under the name some callers use.
 */
public abstract class StringRes extends StringIds {
}
