package app.purchase

/**
 * Marks a feed's item model (FeedData).
 */
interface FeedModel
