/*
 * Shows one notification as a stateful list row and hands its binding, launching and settings to a
 * NotificationItem controller. Comparison is split in two: hasSameKey matches the same
 * notification, while isSameState also needs equal content and actions. equals and hashCode both
 * mix the base item with the controller. Taps do nothing when disabled. A successful launch is
 * logged against the active dialog, a long press may open settings, and a range change may scroll
 * the list.
 */
package dralalio.launcher.notification

import android.view.View
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.SdkVersionFlags
import common.ActionTarget
import app.purchase.FeatureFlags
import common.ItemType
import app.purchase.StatefulItem
import app.purchase.StyleFactory
import app.purchase.TileAdapter.ImageNotificationViewHolder
import app.purchase.TileAdapter.TileViewHolder

class NotificationItem2(
    ln: LauncherRoot,
    val controller: NotificationItem,
    val parent: NotificationSummary,
    override val viewType: Int,
    private val disabled: Boolean,
    private val collapsible: Boolean
) : StatefulItem(ln, 5, StyleFactory.Default), ActionTarget {

    init {
        // Read once at construction, so a later change to isClearable does not update type.
        setType(if (!controller.isClearable) 3 else 0)
    }

    override fun isSameState(other: StatefulItem): Boolean {
        // Comparing with another item type throws IllegalArgumentException.
        require(other is NotificationItem2)
        return controller.isSameContent(other.controller) && controller.hasSameActions(other.controller)
    }

    override val itemType get() = ItemType.NOTIFICATION

    override fun equals(other: Any?) = this === other || other is NotificationItem2 &&
        super.equals(other) && controller == other.controller

    /**
     * This mixes the same two parts as equals, base and controller, using factor 31.
     */
    override fun hashCode() = super.hashCode() * 31 + controller.hashCode()

    override fun onShow(holder: TileViewHolder) {
        // The collapsible flag fixed at construction is passed on to every bind.
        controller.bindViews(launcher, holder as ImageNotificationViewHolder, collapsible)
    }

    override fun onBind(holder: TileViewHolder, view: View) {
        // Disabled rows ignore taps, so there is no launch and no logging.
        if (disabled) {
            return
        }
        if (controller.launchContent(launcher, view)) {
            // Logging happens only when the launch succeeded and a dialog is active, and it
            // records that dialog's source.
            launcher.shortcuts2.findActiveDialog()?.let { launcher.eventLogger.trackItemOpened(launcher, it.source, this, controller) }
        }
    }

    override fun onLongClick(holder: TileViewHolder, view: View): Boolean {
        // Both checks must pass; true marks the long click as consumed, false leaves it unhandled.
        if (SdkVersionFlags.IS_SUPPORTED && FeatureFlags.isNotificationMenuEnabled()) {
            controller.openSettings(view)
            return true
        }
        return false
    }

    override fun hasSameKey(other: StatefulItem) =
        this === other || other is NotificationItem2 && controller.isSameNotification(other.controller)

    override fun onItemRangeChanged(position: Int, payload: Int) {
        // The list scrolls only when the listener reports true; otherwise there is no adapter
        // refresh, unlike the expandable row.
        if (controller.notifyListener(launcher, false)) {
            launcher.shortcuts2.scrollToPosition(position)
        }
    }

}
