package app.sources;

import functions.FunctionMarker;

/**
 * Marker combination: a source that is also tagged as a function, with no members of its own.
 */
public interface CombinedSource extends Source, FunctionMarker {
}
