/*
 * Feeds a RecyclerView a question-and-answer list in which each row is either a section header or
 * a question that expands to show its answer. update replaces both the shown list and the
 * unfiltered copy. filter rebuilds the shown list from that copy, so it only has something to
 * match after update has run. Expanded flags live in states, which bind reads each time a row is
 * drawn. A tap flips the row's flag and asks the adapter to rebind that row. Expanding also
 * scrolls through the RecyclerView captured in onAttachedToRecyclerView, so the adapter must be
 * attached before any row is tapped.
 */
package com.welvirel.am.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amulyakhare.textdrawable.TextDrawable
import com.welvirel.am.R
import kotlinx.android.extensions.LayoutContainer

/**
 * Rows whose answer is empty are drawn as section headers; all others are expandable question
 * rows. Items holds what is shown, unfiltered the full list.
 */
class QAListAdapter(
    var context: Context?,
    val items: MutableList<QAItem> = mutableListOf(),
    var onEmptyList: (empty: Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), Searchable {

    /**
     * Full list from the last update; filter always starts from this copy, so narrowing and then
     * widening the search text loses no items.
     */
    private val unfiltered = mutableListOf<QAItem>()

    /**
     * Drawables built by getColoredIcon, cached by their text so each label's icon is created once
     * and then reused.
     */
    val drawables = mutableMapOf<String, Drawable>()

    /**
     * Expanded flags keyed by item, so they follow it through filtering and updates; a missing key
     * means collapsed.
     */
    var states = mutableMapOf<QAItem, Boolean>()

    /**
     * viewType comes from getItemViewType: HEADER gets the header layout, and any other value gets
     * the expandable question layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup,viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == ITEM) {
            Holder(
                containerView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_qa, parent, false))
        } else {
            HeaderHolder(
                containerView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_qa_header, parent, false))
        }
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        // An item whose answer is empty, as the default answer is, is drawn as a header showing
        // only its question.
        return if (items[position].answer.isEmpty()) HEADER else ITEM
    }

    /**
     * Both holder types implement Bind, so this cast holds for every holder that
     * onCreateViewHolder returns.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as Bind).bind(items[position])
    }

    /**
     * Replacing both lists drops any active filter, so every item shows until filter is called
     * again.
     */
    fun update(qaItems: List<QAItem>) {
        items.clear()
        items.addAll(qaItems)
        unfiltered.clear()
        unfiltered.addAll(qaItems)
        notifyDataSetChanged()
    }

    /**
     * Keeps an item when its lowercased question or answer contains text. For example, the
     * question "Pairing" matches "pair". onEmptyList runs after the redraw and gets true when
     * nothing matched.
     */
    override fun filter(text: String) {
        items.clear()
        if (text.isEmpty()) {
            items.addAll(unfiltered)
        } else {
            items.addAll(
                unfiltered.filter { it.question.toLowerCase().contains(text) || it.answer.toLowerCase().contains(text) })
        }
        notifyDataSetChanged()
        onEmptyList(items.isEmpty())
    }

    /**
     * On the first call for a given text, builds a round icon showing that text, using the big
     * text-size dimension and the colour from colorRes. Later calls with the same text return the
     * cached drawable.
     */
    fun getColoredIcon(text: String,@ColorRes colorRes: Int): Drawable {
        if (!drawables.containsKey(text) && context != null) {
            drawables[text] = (TextDrawable.builder() as TextDrawable.Builder)
                .apply {
                    fontSize(context!!.resources.getDimension(R.dimen.text_size_big).toInt()) }
                .buildRound(text, context!!.resources!!.getColor(colorRes))
        }
        return drawables[text]!!
    }

    interface Bind { fun bind(qaItem: QAItem) }

    inner class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer, Bind {
        override fun bind(qaItem: QAItem) {
            containerView.findViewById<TextView>(R.id.question).text = qaItem.question
            containerView.findViewById<TextView>(R.id.answer).text = qaItem.answer

            // One listener serves both the arrow and the whole row. It picks expand or collapse
            // from the answer block's current visibility and records the result in states.
            val onClickListener = View.OnClickListener { v ->
                if (containerView.findViewById<LinearLayout>(R.id.answer_block).visibility == View.GONE) {
                    // Before expanding, places this row its own measured height below the top of
                    // the list. This needs recyclerView to be set and a LinearLayoutManager, or
                    // the cast throws.
                    recyclerView.layoutManager!!.let {
                        (it as LinearLayoutManager).scrollToPositionWithOffset(
                            position, containerView.measuredHeight
                        )
                    }
                    states.put(qaItem, true)
                } else {
                    states.put(qaItem, false)
                }
                // Rebinding this position is what actually shows or hides the answer, from the
                // flag just stored.
                notifyItemChanged(position)
            }
            containerView.findViewById<ImageView>(R.id.collapse)
                .setOnClickListener(onClickListener)
            itemView.setOnClickListener(onClickListener)

            // A missing key counts as collapsed. Both branches set visibility, arrow and
            // background, so a recycled row keeps nothing from the item it showed before.
            if (states.containsKey(qaItem) && states[qaItem]!!) {
                containerView.findViewById<LinearLayout>(R.id.answer_block).visibility = View.VISIBLE
                containerView.findViewById<ImageView>(R.id.collapse).setImageResource(R.drawable.arrow_up)
                itemView.setBackgroundColor(Color.parseColor("#ededed"))
            } else {
                containerView.findViewById<LinearLayout>(R.id.answer_block).visibility = View.GONE
                containerView.findViewById<ImageView>(R.id.collapse).setImageResource(R.drawable.arrow_down)
                itemView.setBackgroundColor(Color.parseColor("#ffffff"))
            }
        }
    }

    inner class HeaderHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer, Bind {
        override fun bind(qaItem: QAItem) {
            containerView.findViewById<TextView>(R.id.header).text = qaItem.question
        }
    }

    /**
     * Set when the adapter is attached; reading it earlier, as a tap would, throws because the
     * property is lateinit.
     */
    lateinit var recyclerView: RecyclerView
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * As a data class it compares by its fields, so two items with equal text share one entry in
     * states.
     */
    data class QAItem(
        var question: String,
        var answer: String = "",
        var answerLetter: String = "A"
    )

    companion object {
        val HEADER = 1
        val ITEM = 2
    }
}
