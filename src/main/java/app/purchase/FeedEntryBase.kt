package app.purchase

/**
 * Base of the feed descriptors (FeedDescriptor); each subclass gives its own string form.
 */
abstract class FeedEntryBase
