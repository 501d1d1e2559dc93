/*
 * Keeps its own list of suggestion strings, which setData replaces wholesale. getCount, getItem
 * and getObject all read that list, so the dropdown rows come from it. The filter hands the same
 * list back unchanged, so whatever was last set is shown.
 */
package veltavio.app.application.search

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable

/**
 * Suggestions for an AutoCompleteTextView. The server has already matched them to the typed text,
 * so the filter keeps every one of them.
 */
class AutoSuggestAdapter(context: Context, resource: Int) : ArrayAdapter<String>(context, resource), Filterable {

    /**
     * getCount and getItem are overridden to read this list, and ArrayAdapter builds its rows
     * through them, so this list decides what the dropdown shows.
     */
    private val listData: MutableList<String> = ArrayList()

    /**
     * Replaces the suggestions; the caller notifies the change.
     */
    fun setData(list: List<String>) {
        listData.clear()
        listData.addAll(list)
    }

    override fun getCount(): Int {
        return listData.size
    }

    override fun getItem(position: Int): String? {
        // position must be below getCount, otherwise the list throws IndexOutOfBoundsException.
        return listData[position]
    }

    /**
     * The suggestion at position, as the list shows it.
     */
    fun getObject(position: Int): String {
        return listData[position]
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                // A null constraint leaves the count at 0, so publishResults invalidates the data
                // instead of refreshing it.
                if (constraint != null) {
                    filterResults.values = listData
                    filterResults.count = listData.size
                }
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Any non-empty result only triggers a refresh, because the list itself was
                // already replaced through setData.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged()
                } else {
                    notifyDataSetInvalidated()
                }
            }
        }
    }
}
