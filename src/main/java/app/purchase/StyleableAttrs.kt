package app.purchase

import dralalio.launcher.R

/**
 * Attribute sets of the launcher's own views, read by index in array order.
 */
object StyleableAttrs {
    /** 0 maxHeight, 1 maxWidth. */
    val MaxLayout: IntArray = R.styleable.MaxLayout

    /** 0 dragDismissDistance, 1 dragDismissFraction, 2 dragDismissScale, 3 dragElasticity. */
    val ElasticDragDismiss: IntArray = R.styleable.ElasticDragDismiss
}
