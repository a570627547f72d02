package app.res;

/**
 * The same holder as {@link LayoutIds}, under the name some callers use.
 */
public abstract class Layouts extends LayoutIds {
}
