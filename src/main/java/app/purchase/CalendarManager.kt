package app.purchase

import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.edit
import androidx.lifecycle.MutableLiveData
import dralalio.launcher.R
import dralalio.launcher.dialog.ChoiceSheet
import dralalio.launcher.dialog.SimpleDialogSheet
import dralalio.launcher.util.ViewUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CalendarManager( private val context: Context, private val host: Host ) {

  interface Host {
    val preferences: SharedPreferences
    val clockWidget: ClockWidget
    val onboardingState: MutableLiveData<Long>
    val onboardingProvider: OnboardingProvider
  }

  class EventSource( val accountName : String, val name : CharSequence, val eventId : Long )

  private var calendars : List<EventSource> = emptyList()

  private fun setCalendarFilter( sources : List<Long> ) : Unit {
    host.preferences.edit {
      // Ids are saved as strings because SharedPreferences only holds string sets; duplicate ids
      // collapse into one entry.
      putStringSet(CALENDAR_EVENT_SOURCES_FILTER, sources.map { it.toString() }
              .toMutableSet()) }
  }

  private inner class EnableDialogBuilder( private val calendarEventsEnabled : Boolean ) {

    private inner class BindDialogViewAction : ( SimpleDialogSheet, View ) -> Unit {

      override fun invoke( sheet : SimpleDialogSheet, view : View ) : Unit {
        val clock : TextView = view.findViewById<TextView>( R.id.clock )
        val date : TextView = view.findViewById<TextView>( R.id.date )
        val weatherIcon : ImageView = view.findViewById<ImageView>( R.id.weather_icon )
        val temperature : TextView = view.findViewById<TextView>( R.id.weather_temperature )
        val eventText : TextView = view.findViewById<TextView>( R.id.event_text_primary )
        // Throws if there are no forecasts.
        val forecast = sheet.icon.weather.forecasts.first()
        val clockWidget = host.clockWidget
        clock.text = clockWidget.timeText
        clock.typeface = sheet.icon.theme.fontSettings.typeface
        date.text = clockWidget.formatDateNow()

        val sequence : CharSequence? = forecast.temperature
        // A null or empty temperature sets the view to GONE so it takes no space.
        if ( !sequence.isNullOrEmpty() ) {
          temperature.visibility = View.VISIBLE
          temperature.text = sequence
        } else {
          temperature.visibility = View.GONE
        }
        weatherIcon.findViewById<AppCompatImageView>( IconIds.weatherIcon )
              .setImageDrawable( forecast.iconFor( view.context ) )

        val calendars = this@CalendarManager.calendars
        val event
            = TimeSlotLabel( sheet.context, clockWidget, listOf( calendars[ 0 ] ), Long.MAX_VALUE )
        val s = "${ event.title }${ event.formatLabel( System.currentTimeMillis() ) }"
        // Hidden at first, faded in once the dialog has settled
        eventText.visibility = View.VISIBLE
        eventText.alpha = 0f
        eventText.text = s
        // Waits 800 ms before the fade starts.
        sheet.launch {
          delay( 800L )
          ViewUtils.fadeIn( eventText ) }
      }
    }

    private inner class DisableCalendarEventsAction() : ( SimpleDialogSheet, View ) -> Unit {

      override fun invoke( sheet : SimpleDialogSheet, view : View ) : Unit {
        // The preference is written only when events were enabled, but the onboarding below is
        // shown either way.
        if ( calendarEventsEnabled ) {
          host.preferences.edit { putBoolean( "dralalio.launcher.key.CALENDAR_EVENTS_ENABLED", false ) }
        }

        host.onboardingState.value = 1L
        host.onboardingProvider.show( ProFeature.PRO_ONBOARDING_CALENDAR, this@CalendarManager )

        sheet.dismiss()
      }
    }
  }

  private inner class BuildEventListAction( private val calendars : List<EventSource>,
      private val items : List<Long>, private val currentFilter : List<Long> )
      : ( ChoiceSheet<Long>.Builder ) -> Unit {

    override fun invoke( k : ChoiceSheet<Long>.Builder ) : Unit {
      k.setTitle( R.string.pref_calendar_filter )
      k.setProBadge()

      var previousName : String? = null
      for ( i in calendars.indices ) {
        val calendar = calendars[ i ]
        val accountName = calendar.accountName
        // A subheader is added only when the account name changes from the previous calendar, so
        // an account whose calendars are not adjacent gets a second subheader.
        if ( accountName != previousName ) {
          accountName.let { k.addSubheader( it ) }
          previousName = accountName
        }
        // Fall back to a placeholder when the name is empty or just repeats the account name
        val name : CharSequence = calendar.name.takeUnless { it.isEmpty() || it == accountName }
              ?: context.getString(R.string.events_placeholder_name)
        k.addItem( calendar.eventId, title = name )
        k.addAllItems( items )
      }

      // Stores the ids of currentFilter that were not picked, e.g. currentFilter [1, 2, 3] and
      // picked [2] saves {"1", "3"}.
      k.onComplete( false ) { sources : Collection<Long> ->
            setCalendarFilter( currentFilter - sources ) }
    }
  }
}
