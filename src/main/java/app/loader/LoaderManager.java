package app.loader;

/** Manages the loaders of one activity; see LoaderManagerImpl. */
public abstract class LoaderManager {
}
