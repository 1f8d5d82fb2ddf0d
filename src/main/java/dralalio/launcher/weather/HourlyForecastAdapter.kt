/*
 * Shows hourly forecast entries in a RecyclerView, kept in timestamp order by a SortedList.
 * setItems merges new entries into that list, and its callback turns each insert, removal, move or
 * change into the matching adapter notification. Each row is inflated from the constructor's
 * layout id and bound with temperature, icon and time, and tapping a row calls openWeatherSite on
 * the optional provider.
 */
package dralalio.launcher.weather

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedList
import dralalio.launcher.R

class HourlyForecastAdapter(
        private val layoutId: Int,
        private val onClickListener: WeatherProvider?
) : RecyclerView.Adapter<HourlyForecastAdapter.WeatherViewHolder>() {

    class HourlyForecastItem(
            val timestamp: Long,
            val temperatureText: CharSequence,
            val timeText: CharSequence,
            val icon: Drawable?
    )

    open class WeatherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val temperatureTextView: TextView = itemView.findViewById(R.id.temperature_text_view)
        val iconImageView: ImageView = itemView.findViewById(R.id.icon_image_view)
        val timeTextView: TextView = itemView.findViewById(R.id.time_text_view)
    }

    /**
     * The callback is an inner class because it calls this adapter's notify methods, and
     * SortedList reports every change through it.
     */
    private val items = SortedList(HourlyForecastItem::class.java, SortedListCallback())

    override fun getItemCount(): Int {
        return items.size()
    }

    override fun onBindViewHolder(holder: WeatherViewHolder, position: Int) {
        val item = items[position]
        holder.temperatureTextView.text = item.temperatureText
        holder.iconImageView.setImageDrawable(item.icon)
        holder.timeTextView.text = item.timeText
        holder.itemView.setOnClickListener { onClickListener?.openWeatherSite() }
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): WeatherViewHolder {
        val view = LayoutInflater.from(group.context).inflate(layoutId, group, false) as ViewGroup
        return WeatherViewHolder(view)
    }

    fun setItems(newItems: Array<HourlyForecastItem>) {
        // Merges rather than replaces: an entry whose timestamp matches an existing one updates
        // it, others are inserted, and none are removed; true lets SortedList reorder the passed
        // array.
        items.addAll(newItems, true)
    }

    inner class SortedListCallback : SortedList.Callback<HourlyForecastItem>() {
        override fun compare(a: HourlyForecastItem, b: HourlyForecastItem): Int {
            // Orders by ascending timestamp: 7200000 against 3600000 yields 3600000, a positive
            // result, so the later item goes after.
            return (a.timestamp - b.timestamp).toInt()
        }
        override fun onInserted(position: Int, count: Int) {
            notifyItemRangeInserted(position, count)
        }
        override fun onRemoved(position: Int, count: Int) {
            notifyItemRangeRemoved(position, count)
        }
        override fun onMoved(fromPosition: Int, toPosition: Int) {
            notifyItemMoved(fromPosition, toPosition)
        }
        override fun areContentsTheSame(a: HourlyForecastItem, b: HourlyForecastItem): Boolean {
            // HourlyForecastItem is not a data class, so this compares references, and a new item
            // for the same hour counts as changed.
            return a == b
        }
        override fun areItemsTheSame(a: HourlyForecastItem, b: HourlyForecastItem): Boolean {
            return a.timestamp == b.timestamp
        }
        override fun onChanged(position: Int, count: Int) {
            notifyItemRangeChanged(position, count)
        }
    }
}
