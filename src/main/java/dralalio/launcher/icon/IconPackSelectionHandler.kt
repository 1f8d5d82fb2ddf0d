package dralalio.launcher.icon

internal class IconPackSelectionHandler(
    private val outer: IconPackListBuilder
) : (Collection<IconPackInfo>) -> Unit {
    override fun invoke(items: Collection<IconPackInfo>) {
        // A "~more~" item takes precedence over anything else in the selection.
        val selected = items.firstOrNull { it.packageName == "~more~" } ?: run {
            // Without a "more" row: for a single icon target an empty
            // selection is ignored; otherwise exactly one item must be selected.
            val iconTarget = outer.factory.iconTarget
            if (iconTarget != null && items.isEmpty()) return@invoke
            // require throws IllegalArgumentException when zero or several items arrive.
            require(items.size == 1)
            items.single()
        }
        // Choosing "none" while it already is the default does nothing.
        if (selected.packageName == "~none~" &&
            outer.factory.defaultPackage == "~none~") return
        // A pro-only pack goes through the pack dialog unless "dots" is the
        // default or a pro user picks it for an icon target.
        if (selected.isProOnly && outer.factory.defaultPackage != "~dots~" &&
            (!outer.factory.host.navigator.snapshot.isPro || outer.factory.iconTarget == null)
        ) {
            outer.factory.showPackDialog(selected, outer.factory.iconTarget)
            // Returning here means applyIconChoiceFrom is not called for this selection.
            return
        }
        outer.factory.applyIconChoice(selected, outer.factory.iconTarget)
    }
}
