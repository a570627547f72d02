package app.sources;

/**
 * Common parent for the value-producing sources; adds nothing to Source.
 */
public interface BaseSource extends Source {
}
