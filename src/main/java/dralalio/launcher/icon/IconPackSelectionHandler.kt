package dralalio.launcher.icon

internal class IconPackSelectionHandler(
    private val outer: IconPackListBuilder
) : (Collection<IconPackInfo>) -> Unit {
    override fun invoke(items: Collection<IconPackInfo>) {
        // A "~more~" item takes precedence over anything else in the selection.
        val selected = items.firstOrNull { it.label == "~more~" } ?: run {
            // Without a "more" row: for a single icon target an empty
            // selection is ignored; otherwise exactly one item must be selected.
            val iconTarget = outer.factory.iconTarget
            if (iconTarget != null && items.isEmpty()) return@invoke
            // require throws IllegalArgumentException when zero or several items arrive.
            require(items.size == 1)
            items.single()
        }
        // Choosing "none" while it already is the default does nothing.
        if (selected.label == "~none~" &&
            outer.factory.defaultPackage == "~none~") return
        // A pro-only pack goes through the pack dialog unless "dots" is the
        // default or the host state allows it for an icon target.
        if (selected.isProOnly && outer.factory.defaultPackage != "~dots~" &&
            (!outer.factory.host.setImageAsync().onBoundsChanged().rank || outer.factory.iconTarget == null)
        ) {
            IconPackDialogFactory.showPackDialogFrom(outer.factory, selected, outer.factory.iconTarget)
            // Returning here means applyIconChoiceFrom is not called for this selection.
            return
        }
        IconPackDialogFactory.applyIconChoiceFrom(outer.factory, selected, outer.factory.iconTarget)
    }
}
