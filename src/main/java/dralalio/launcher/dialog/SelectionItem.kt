package dralalio.launcher.dialog

import androidx.annotation.MainThread

/**
 * 다이얼로그 아이템
 *
 * 다이얼로그 쉬트 안의 recyclerview 의 최소단위.
 */
abstract class SelectionItem {

    /**
     * Null until setOwner is called, so getOwner returns null for an item that was never assigned.
     */
    private var owner: ScreenKind? = null

    open val selectable = true

    open val expandable = false

    fun setOwner(owner: ScreenKind) {
        this.owner = owner
    }

    fun getOwner(): ScreenKind? {
        return owner
    }

    @MainThread
    open fun onRecycled() {
    }

    /**
     * 주어진 [DialogHost] 에 대한 [DialogController] 를 반환한다.
     */
    @MainThread
    abstract fun bind(host: DialogHost): DialogController<out SelectionItem>
}
