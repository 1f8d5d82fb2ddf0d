/*
 * Shows media suggestion items on the home screen only while suggestions are available and a wired
 * headset or Bluetooth A2DP output is present, or the analytics opt-out flag is set. Purchase
 * changes, feature-flag changes and media state 1 all run updateSuggestions, which seeds the
 * repository once and decides availability. Becoming available registers a broadcast receiver
 * after scanning current outputs, and receiver events feed the headset and Bluetooth flags. Each
 * flag change recomputes visibility, which can trigger the tutorial and always refreshes the
 * source. Ticks retry registration, and onRefresh unregisters.
 */
package b

import android.bluetooth.BluetoothA2dp
import app.purchase.*
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.core.content.edit
import common.logError
import dralalio.launcher.R
import dralalio.launcher.core.LauncherRoot
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.SwitchCaseException

class MediaSuggestionsProvider(
  root: LauncherRoot,
  homeScreen: HomeScreen
) : ListProvider(root, homeScreen), PurchaseModel.PurchaseListener,
    HomeEventDispatcher.TickListener, OnboardingProvider {
  private val repository: FeedData = root.feedManager.media
  /**
   * Null below API 23, so refreshAudioDevices scans nothing there and both device flags are reset
   * to false.
   */
  private val audioManager: AudioManager? = run {
    if (SdkVersionFlags.isAtLeastApi23) {
      root.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
    } else {
      null
    }
  }
  private var suggestionsAvailable = false
  private var visible = false
  private var headsetPlugged = false
  private var bluetoothConnected = false
  private var receiverRegistered = false
  /**
   * Read once at construction; later changes to the opt-out setting are not seen by this instance.
   */
  private var optOut: Boolean = Analytics.isOptedOut()
  private val headsetReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context,
                               intent: Intent) {
            when (intent.action) {
              "android.intent.action.HEADSET_PLUG" -> {
                // A missing extra yields -1, which falls to the logged branch and leaves the
                // headset flag unchanged.
                intent.getIntExtra("state", -1).apply {
                  when (this) {
                    1 -> setHeadsetPlugged(true)
                    0 -> setHeadsetPlugged(false)
                    else -> SwitchCaseException(this).LOG_ERROR()
                  }
                }
              }
              BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED -> {
                val isConnected = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                    BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_CONNECTED
                setBluetoothConnected(isConnected)
              }
              BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // Defaulting to STATE_ON means a missing extra never clears the flag; only
                // STATE_OFF does, and turning Bluetooth on leaves it as it was.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_ON)
                if (state == BluetoothAdapter.STATE_OFF) {
                  setBluetoothConnected(false)
                }
              }
              else -> SwitchCaseException(intent.action).LOG_ERROR()
            }
        }
  }
  /**
   * Registration here is what lets ticks and entitlement changes drive every later step.
   */
  init {
    root.tickSource.addListener(this)
    root.purchaseManager.addListener(this)
  }
  private fun updateVisibility() {
    // Example: suggestions available, no headset, Bluetooth connected, not opted out gives true;
    // with suggestions unavailable it is false whatever the devices are.
    val shouldShow = suggestionsAvailable && (headsetPlugged || bluetoothConnected || optOut)
    // Returning on no change means the tutorial check and source refresh happen only on
    // transitions.
    if (visible == shouldShow) {
      return
    }
    visible = shouldShow
    if (shouldShow) {
      // The tutorial is offered on each transition to visible until its dialog click stores false.
      if (getLauncher().settings.getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)!!) {
        getLauncher().controller.show(OnboardingFeature.MEDIA_EXPLANATION, this)
      }
    }
    // Runs on both transitions; while hidden, getItems reports an empty list to the source.
    getSource().addHsisAndRefresh(repository.getItems())
  }
  private fun setBluetoothConnected(connected: Boolean) {
    if (connected == bluetoothConnected) {
      return
    }
    bluetoothConnected = connected
    updateVisibility()
  }
  private fun unregisterHeadsetReceiver() {
    if (!receiverRegistered) {
      return
    }
    getLauncher().getContext().unregisterReceiver(headsetReceiver)
    receiverRegistered = false
  }
  private fun refreshAudioDevices() {
    // These locals shadow the fields and start false, so a device that is gone clears its flag
    // through the setters below.
    var headsetPlugged = false
    var bluetoothConnected = false
    val audioDevices: Array<AudioDeviceInfo?>? = run {
      if (SdkVersionFlags.isAtLeastApi23 && (audioManager != null)) {
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      } else {
        null
      }
    }
    audioDevices?.let{
        audioDevices.forEach {
            when (it?.type) {
                AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET -> {
                  headsetPlugged = true
                }
                AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> {
                  bluetoothConnected = true
                }
            }
        }
    }
    setHeadsetPlugged(headsetPlugged)
    setBluetoothConnected(bluetoothConnected)
    // With opt-out, visibility ignores the device flags, so the setters may return early; this
    // call still applies a changed suggestionsAvailable.
    if (optOut) {
      updateVisibility()
    }
  }
  private fun updateSuggestions() {
    val suggestionsSet = getLauncher().settings.getBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", false)!!
    if (!suggestionsSet && getLauncher().purchaseManager.snapshot.isMediaSuggestionsEnabled()) {
      // One-time seeding with the highest-ranked app that carries flag 0x10
      val suggestion = getLauncher().launcherModel.getVisiblePages().filter{(it.categoryFlags() and 0x10L) == 16L}
          .maxByOrNull {it.getRank()}
      // The flag is stored even when no candidate matched, so seeding is attempted at most once.
      getLauncher().settings.edit {
        putBoolean("dralalio.launcher.key.MEDIA_SUGGESTIONS_SET", true)
      }
      suggestion?.let {
        repository.addShortcut(it)
      }
    }
    // Requires a non-empty repository and Pro entitlements.
    val available = !repository.getItems().isEmpty() && getLauncher().purchaseManager.snapshot.isMediaSuggestionsEnabled()
    if (this.suggestionsAvailable == available) {
      return
    }
    suggestionsAvailable = available
    // Becoming available registers the receiver, whose device scan recomputes visibility; becoming
    // unavailable only unregisters it.
    if (available) {
      registerHeadsetReceiver()
    } else {
      unregisterHeadsetReceiver()
    }
  }
  private fun setHeadsetPlugged(pluggedIn: Boolean) {
    if (pluggedIn == headsetPlugged) {
      return
    }
    headsetPlugged = pluggedIn
    updateVisibility()
  }
  private fun registerHeadsetReceiver() {
    // onTick calls this on every frame, so this guard keeps it cheap and stops a second
    // registration.
    if (receiverRegistered || !suggestionsAvailable) {
      return
    }
    // Scanning first sets the flags for devices already connected, since broadcasts report only
    // later changes.
    refreshAudioDevices()
    IntentFilter().apply {
      addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
      addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
      addAction(Intent.ACTION_HEADSET_PLUG)
      getLauncher().getContext().registerReceiver(headsetReceiver, this)
    }
    receiverRegistered = true
  }
  override fun getItems(): List<ItemInfo> =
      if (visible) repository.getItems() else emptyList()
  override fun createItem(item: ItemInfo): AlignedItem? = if (visible) {
    // The item's position in the repository list is passed to the view; items not in the
    // repository produce null.
    val index = repository.getItems().indexOf(item)
    if (index >= 0) {
      val resId = R.drawable.ic_music_note_on_wallpaper_24dp
      val namePosition = Alignment.MUSIC
      MusicSuggestionItem(getLauncher(), namePosition, index, resId, item)
    } else {
      null
    }
  } else {
    null
  }
  /**
   * The next tick registers it again if suggestions are still available.
   */
  override fun onRefresh() {
    unregisterHeadsetReceiver()
  }
  fun onFeatureFlagsChanged() {
    updateSuggestions()
  }
  fun onMediaStateChanged(state: Int) {
    // Any other state is ignored.
    if (state != 1) {
      return
    }
    updateSuggestions()
  }
  override fun onStateChanged(entitlements: PurchaseModel.Entitlements) {
    updateSuggestions()
  }
  override fun isFeaturePending(feature: OnboardingFeature): Boolean {
    return when (feature) {
      // Mirrors the key read in updateVisibility, defaulting to pending.
      OnboardingFeature.MEDIA_EXPLANATION -> getLauncher().settings
          .getBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", true)!!
      else -> throw SwitchCaseException(feature)
    }
  }
  override fun createDialog(feature: OnboardingFeature,
                              builder: DialogChoiceItem.ItemBuilder): DialogChoiceItem {
    return when (feature) {
      // Clicking stores false, which ends both the pending state and the automatic tutorial on
      // later visibility transitions.
      OnboardingFeature.MEDIA_EXPLANATION -> DialogChoiceItem(
              k = builder,
              id = R.string.tutorial_music,
              extras = R.drawable.ic_music_note_24dp,
              clickListener = { _, _ ->
                getLauncher().settings.edit {
                  putBoolean("dralalio.launcher.key.SHOW_MEDIA_TUTORIAL", false)
                }
              },
      )
      else -> throw SwitchCaseException(feature)
    }
  }
  override fun onTick(frame: Long) {
    registerHeadsetReceiver()
  }
}

/** Music suggestions are a Pro feature: on while the entitlements are Pro. */
private fun PurchaseModel.Entitlements.isMediaSuggestionsEnabled(): Boolean = isPro

/**
 * Exposes the feed's item list so the provider reads media entries through one accessor.
 */
private fun FeedData.getItems(): List<AppInfo> = items

/**
 * Wraps a single app in a list so it goes through the feed's bulk add.
 */
private fun FeedData.addShortcut(item: AppInfo) = addItems(listOf(item))

private fun Throwable.LOG_ERROR() = logError()

private object Analytics {
  // Delegates to AnalyticsOptOut; the provider reads the result once, at construction.
  fun isOptedOut(): Boolean = AnalyticsOptOut.isEnabled()
}
