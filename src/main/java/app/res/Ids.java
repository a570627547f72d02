package app.res;

/**
 * The same holder as {@link ResourceIds}, under the name some callers use.
 */
public abstract class Ids extends ResourceIds {
}
