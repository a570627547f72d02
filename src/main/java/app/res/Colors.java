package app.res;

/**
 * The same holder as {@link ColorIds}, under the name some callers use.
 */
public abstract class Colors extends ColorIds {
}
