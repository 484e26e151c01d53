/*
 * Collects top-level UI helpers and extension functions for an Android app. They wire a SearchView
 * to a Searchable adapter, build two custom tabs, show, hide, dim and slide views, and add tour
 * cards directly onto the window's decor view. Other helpers read system services (connectivity,
 * installed apps, usage stats) and map device strings to display strings. customTab inflates the
 * tabs_item layout whose title TextView colorFilter expects, and closeSearch clears the query that
 * addSearch's listener passes on to the adapter. The @JvmName functions at the end only forward to
 * the extension forms.
 */
package com.welvirel.am

import android.app.Activity
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.net.ConnectivityManager
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.fragment.app.Fragment

import com.google.android.material.card.MaterialCardView
import com.google.android.material.tabs.TabLayout
import com.welvirel.am.adapters.Searchable

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.verticalMargin

/**
 * Shows the SearchView and sends each lowercased query change to adapter.filter. The search_bar
 * container is hidden when the view closes or loses focus. A null activity makes every step a
 * no-op.
 */
fun addSearch(context: Activity?, adapter: Searchable) {
    val view = context?.findViewById<SearchView>(R.id.searchView)
    view?.visibility = View.VISIBLE
    view?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(text: String?): Boolean {
            adapter.filter(text!!.toLowerCase())
            return true
        }

        // Submitting is consumed and does nothing extra, so filtering happens only as the user
        // types.
        override fun onQueryTextSubmit(query: String?): Boolean {
            return true
        }
    })
    view?.setOnSearchClickListener { }
    // Returning false leaves the SearchView's own close handling in place after the bar is hidden.
    view?.setOnCloseListener {
        context?.findViewById<View>(R.id.search_bar)?.visibility = View.GONE
        false
    }
    view?.setOnFocusChangeListener { _, hasFocus ->
        if (!hasFocus) {
            context?.findViewById<View>(R.id.search_bar)?.visibility = View.GONE
        }
    }
}

fun Activity.openWeb(url:String) {
    InternalBrowserActivity.start(this@openWeb, url)
}

fun Fragment.applyCustomTabs() {
    setCustomTabs(activity)
}

/**
 * Rebuilds the tab row from scratch, so calling it again never duplicates tabs. The first tab is
 * given the unselected color explicitly. The second keeps the color from the inflated layout.
 */
fun setCustomTabs(activity: Activity?) {
    val layout = activity?.findViewById<TabLayout>(R.id.tabs)
    if (layout != null) {
        layout.removeAllTabs()
        layout.addTab(
            customTab(activity, layout, activity!!.getString(R.string.headphones), R.drawable.headphones)
                .colorFilter(false)
        )
        layout.addTab(customTab(activity, layout, activity.getString(R.string.speakers), R.drawable.ic_my_speaker))
    }
}

/**
 * Inflates tabs_item with no parent and puts the label and icon (on the left) on its title view.
 * colorFilter depends on that title view later.
 */
fun customTab(context: Activity?, tabLayout: TabLayout, text: String, icon: Int): TabLayout.Tab {
    val tab = tabLayout.newTab()
    val view = LayoutInflater.from(context).inflate(R.layout.tabs_item, null)
    view.findViewById<TextView>(R.id.title).text = text
    view.findViewById<TextView>(R.id.title).setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
    tab.customView = view
    return tab
}

/**
 * Requires a tab that has a custom view containing R.id.title, such as one built by customTab. It
 * returns the same tab so it can be chained inside addTab.
 */
fun TabLayout.Tab.colorFilter(selected: Boolean): TabLayout.Tab {
    val view = customView!!
    view.findViewById<TextView>(R.id.title).setTextColor(
        if (selected) ContextCompat.getColor(view.context, R.color.tabs_selected)
        else ContextCompat.getColor(view.context, R.color.tabs_color)
    )
    return this
}

/**
 * Any state other than VISIBLE, including INVISIBLE, becomes VISIBLE.
 */
fun View.toggleVisibility() {
    visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Dims the view to 40% opacity as well as blocking input, so disabled views look different. enable
 * restores full opacity.
 */
fun View.disable() {
    isEnabled = false
    isClickable = false
    alpha = 0.4f
}

fun View.enable() {
    isEnabled = true
    isClickable = true
    alpha = 1.0f
}

/**
 * The view is made visible before the animation starts so the slide can be seen. The callback runs
 * when the animation ends.
 */
fun View.slideUp(callback: () -> Unit = {}) {
    visibility = View.VISIBLE
    val animation = AnimationUtils.loadAnimation(context.applicationContext, R.anim.slide_up)
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            callback()
        }

        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationStart(animation: Animation?) {}
    })
    startAnimation(animation)
}

/**
 * Visibility becomes GONE only in onAnimationEnd, so the view stays drawn while it slides out. The
 * callback runs after it is hidden.
 */
fun View.slideDown(callback: () -> Unit = {}) {
    val animation = AnimationUtils.loadAnimation(context.applicationContext, R.anim.slide_down)
    animation.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationEnd(animation: Animation?) {
            this@slideDown.visibility = View.GONE
            callback()
        }

        override fun onAnimationRepeat(animation: Animation?) {}

        override fun onAnimationStart(animation: Animation?) {}
    })
    startAnimation(animation)
}

/**
 * Chooses the direction from the current visibility; an INVISIBLE or GONE view slides up.
 */
fun View.toggleWithSlide(callback: () -> Unit = {}) {
    if (visibility == View.VISIBLE) slideDown(callback) else slideUp(callback)
}

/**
 * Sets a background that fades between the pressed and idle colors.
 */
fun View.selector(pressed: Int = R.color.m_altec_b, idle: Int = R.color.white): View {
    // With an exit fade of 400 ms, the pressed color fades out over that time after release.
    val drawable = StateListDrawable()
    drawable.setExitFadeDuration(400)
    drawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(resources.getColor(pressed)))
    // The empty state set matches every state. It is added last because StateListDrawable uses the
    // first state that matches.
    drawable.addState(intArrayOf(), ColorDrawable(resources.getColor(idle)))
    background = drawable
    return this
}

/**
 * Looks up each id and hides it. Ids with no view, or a null activity, are skipped without error.
 */
fun Activity?.hide(vararg ids: Int) {
    for (id in ids) {
        this?.findViewById<View>(id)?.hide()
    }
}

fun Activity?.show(vararg ids: Int) {
    for (id in ids) {
        this?.findViewById<View>(id)?.show()
    }
}

/**
 * Splits on single spaces only, so runs of spaces are kept as empty words. For example, "a  b"
 * becomes "A  B".
 */
fun String.capitalizeWords(): String = split(' ').joinToString(" ") { it.capitalize() }

/**
 * Works only when the receiver is a MainActivity, because it forwards to that class's navigateTo.
 */
fun Activity?.navigateTo(fragment: Fragment) {
    (this as MainActivity).navigateTo(fragment)
}

fun Context.toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

/**
 * Gives the navigation bar and the status bar the same color. Below API 21 it does nothing.
 * Clearing the translucent flag and asking to draw the system bar backgrounds lets the colors take
 * effect.
 */
fun Activity.setStatusBarColor(colorId: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.navigationBarColor = ContextCompat.getColor(this, colorId)
        window.statusBarColor = ContextCompat.getColor(this, colorId)
    }
}

/**
 * Uses the focused view's window token, or a new unattached View when nothing has focus.
 */
fun Activity.hideKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
}

/**
 * Reverses what search shows: it hides the bar, clears the query without submitting it, drops
 * focus and closes the keyboard.
 */
fun Activity.closeSearch() {
    hide(R.id.search_bar)
    val view = findViewById<SearchView>(R.id.searchView)
    if (view != null) {
        view.setQuery("", false)
        view.clearFocus()
    }
    hideKeyboard()
}

fun ImageView.tint(colorRes: Int) {
    // SRC_IN paints the color only where the image is opaque, so the icon's shape is kept.
    setColorFilter(ContextCompat.getColor(context, colorRes), PorterDuff.Mode.SRC_IN)
}

/**
 * Tints the image while it is pressed; the tint is cleared on release or when the touch leaves the view.
 */
fun ImageView.onPressTint() {
    // The listener keeps the view's bounds from the moment of the press so that later moves can be
    // tested against them.
    setOnTouchListener(object : View.OnTouchListener {
        var rect: Rect? = null

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            if (event?.action == MotionEvent.ACTION_DOWN) {
                // This is a faint red overlay with alpha 50 out of 255. Any later ACTION_UP or
                // ACTION_CANCEL, or a move outside the view, clears it to fully transparent.
                this@onPressTint.setColorFilter(Color.argb(50, 255, 0, 0))
                // The bounds are in the parent's coordinates. The move check below turns the
                // event's view-local x and y into parent coordinates by adding left and top.
                rect = Rect(v!!.left, v.top, v.right, v.bottom)
            }
            if (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) {
                this@onPressTint.setColorFilter(Color.argb(0, 0, 0, 0))
            }
            if (event != null && event.action == MotionEvent.ACTION_MOVE) {
                if (rect != null) {
                    if (!rect!!.contains(v!!.left + event.x.toInt(), v.top + event.y.toInt())) {
                        this@onPressTint.setColorFilter(Color.argb(0, 0, 0, 0))
                    }
                }
            }
            // Returning false leaves each event to the view's own handling, so click listeners
            // still work.
            return false
        }
    })
}

/**
 * Goes through every network entry and counts only those of type WIFI or MOBILE. An entry that is
 * still connecting counts as available; other network types are ignored.
 */
fun Context.isNetworkAvailable(): Boolean {

    val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    var haveConnectedWifi = false
    var haveConnectedMobile = false

    val netInfo = cm.allNetworkInfo
    for (ni in netInfo) {
        if (ni.typeName.equals("WIFI", ignoreCase = true))
            if (ni.isConnectedOrConnecting)
                haveConnectedWifi = true
        if (ni.typeName.equals("MOBILE", ignoreCase = true))
            if (ni.isConnectedOrConnecting)
                haveConnectedMobile = true
    }

    return haveConnectedWifi || haveConnectedMobile

}

/**
 * GET_META_DATA asks the package manager to fill in each app's meta-data bundle as well.
 */
fun installedPackages(context: Context): List<ApplicationInfo>? {
    return context.packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
}

/**
 * Writes three debug lines per app under the tag installedPackages: the package name, the source
 * directory and the system flag.
 */
fun printInstalledPakages(context: Context) {
    installedPackages(context)?.forEach { item ->
        Log.d("installedPackages", "Installed package :${item.packageName}")
        Log.d("installedPackages", "Source dir : ${item.sourceDir}")
        Log.d("installedPackages", "Is System package :${isSystemPackage(item)}")
    }
}


fun isSystemPackage(pkgInfo: ApplicationInfo): Boolean {
    // True when the FLAG_SYSTEM bit is set in the app's flags bitmask.
    return (pkgInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0
}

/**
 * Returns usage stats for the last 20 hours
 * @param context context
 */
fun getUsageStats(context: Context): MutableList<UsageStats> {
    val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    val end = System.currentTimeMillis()
    val start = end - TimeUnit.HOURS.toMillis(20)
    // INTERVAL_BEST lets the system choose the bucket size that best fits the 20-hour window.
    return usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, start, end)
}


/**
 * Starting the home screen sends the current apps to the background. FLAG_ACTIVITY_NEW_TASK is
 * needed when the context is not an Activity.
 */
fun minimizeAllApps( context : Context){
    val startMain =  Intent(Intent.ACTION_MAIN)
    startMain.addCategory(Intent.CATEGORY_HOME)
    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(startMain)
}

/**
 * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density 2.625
 * gives 26.25 + 0.5 = 26.75, which becomes 26.
 */
fun Context.getPixelsFromDp(dp: Int): Int {
    return (dp * (this.resources.displayMetrics.density) + 0.5f).toInt()
}

/**
 * Posts block after the delay and cancels it if the view detaches from its window before then. The
 * listener removes itself when that happens.
 */
fun View.postDelayedSafe(block: () -> Unit, delayMillis : Long){
    val r = Runnable(block)
    postDelayed(r, delayMillis)

    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener{
        override fun onViewDetachedFromWindow(view: View) {
            removeOnAttachStateChangeListener(this)
            view.removeCallbacks(r)
        }

        override fun onViewAttachedToWindow(view: View) {}

    })
}

/**
 * Adds a white card with the skip_tour label on top of all window content, at the top end. The
 * card is added first so that the decor view creates layout params, which are then changed and set
 * again to apply them. The cast needs the decor view to hand out FrameLayout.LayoutParams.
 */
fun Activity.getTutSkipCard(marginTop: Int = 40, endMargin: Int = 12):MaterialCardView{
    val card =  MaterialCardView(this)
    card.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.white)))
    (window.decorView as ViewGroup).addView(card)

    (card.layoutParams as FrameLayout.LayoutParams).apply {
        width = FrameLayout.LayoutParams.WRAP_CONTENT
        height = FrameLayout.LayoutParams.WRAP_CONTENT
        gravity = GravityCompat.END
        marginEnd = getPixelsFromDp(endMargin)
        topMargin = getPixelsFromDp(marginTop)
    }.let {
        card.layoutParams = it
    }
    card.isClickable = true
    card.isFocusable = true

    TextView(this).also { tv ->
        tv.text = getString(R.string.skip_tour)
        tv.setTypeface(tv.typeface, Typeface.BOLD)
        tv.setTextColor(ContextCompat.getColor(this,R.color.cloud))
        card.addView(tv)
        (tv.layoutParams as FrameLayout.LayoutParams).apply {
            // horizontalMargin and verticalMargin set both margins on their axis, which pads the
            // label inside the card.
            horizontalMargin = getPixelsFromDp(15)
            verticalMargin = getPixelsFromDp(6)
        }.let { p ->
            tv.layoutParams = p
        }
    }
    return card
}

/**
 * Same steps as getTutSkipCard, but it anchors a cloud-colored card with a larger next label at
 * the bottom end, 12 dp from the edge.
 */
fun Activity.getTutNextCard(marginBottom : Int = 80) : MaterialCardView{
    val card =  MaterialCardView(this)
    card.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this,R.color.cloud)))
    (window.decorView as ViewGroup).addView(card)

    (card.layoutParams as FrameLayout.LayoutParams).apply {
        width = FrameLayout.LayoutParams.WRAP_CONTENT
        height = FrameLayout.LayoutParams.WRAP_CONTENT
        gravity = GravityCompat.END or Gravity.BOTTOM
        marginEnd = getPixelsFromDp(12)
        bottomMargin = this@getTutNextCard.getPixelsFromDp(marginBottom)
    }.let { lp ->
        card.layoutParams = lp
    }
    card.isClickable = true
    card.isFocusable = true

    TextView(this).also { tv ->
        tv.text = getString(R.string.next)
        tv.setTypeface(tv.typeface, Typeface.BOLD)
        tv.setTextColor(ContextCompat.getColor(this,R.color.white))
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18f)
        card.addView(tv)
        (tv.layoutParams as FrameLayout.LayoutParams).apply {
            horizontalMargin = getPixelsFromDp(24)
            verticalMargin = getPixelsFromDp(12)
        }.let { p ->
            tv.layoutParams = p
        }
    }
    return card
}

/**
 * Needs an exact, case-sensitive match on the whole string. Any other input gives an empty string.
 */
fun getBatteryPercentByHex(hex : String) : String{
    return when(hex){
        "000A830200042C"->"10"
        "000A83020004F4"->"20"
        "000A83020005BC"->"30"
        "000A8302000690"->"40"
        "000A8302000834"->"50"
        "000A83020009D8"->"60"
        "000A8302000B7C"->"70"
        "000A8302000D20"->"80"
        "000A8302000EC4"->"90"
        "000A8302001068"->"100"
        else -> ""
    }
}

/**
 * this + byte is computed as a UInt and toUByte keeps the low 8 bits, so sums wrap modulo 256. For
 * example, 200 + 100 = 300 gives 44.
 */
fun UByte.plusWithoutOverflow(byte: UByte):UByte{
    return (this+byte).toUByte()
}

/**
 * Matches the whole name exactly, so only lowercase input is mapped. Unknown names and null are
 * returned unchanged.
 */
fun getDeviceNameByBLE(name:String?) : String?{
    return when(name){
        "mini lifejacket jolt"-> "Mini LifeJacket JOLT"
        "al hydraboom"-> "AL HydraBoom"
        "al hydrajolt"-> "AL HydraJolt"
        "lifejacket jolt"-> "LifeJacket JOLT"
        "al hydrablast"-> "AL HydraBlast"
        "al hydrashock"-> "AL HydraShock"
        else -> name
    }
}

/**
 * Uses the same lowercase keys as getDeviceNameByBLE but returns a model code. Unknown input and
 * null pass through.
 */
fun getDeviceModelByBLE(model:String?) : String?{
    return when(model){
        "mini lifejacket jolt"-> "IMW479L"
        "al hydraboom"-> "IMW1400"
        "al hydrajolt"-> "IMW1200"
        "lifejacket jolt"-> "IMW580L"
        "al hydrablast"-> "IMW1300"
        "al hydrashock"-> "IMW1500"
        else -> model
    }
}
/**
 * Colors each entry of strings in order, searching only the text after the previous match. An
 * entry that is not found is skipped and the rest of the text stays the same. For example, "Tap
 * Next now" with ["Next"] sets "Tap Next" with chars 4 to 8 colored, then adds " now".
 */
fun TextView.setSpanString(text: String, strings: List<String>, color: Int) {
    var txtLeft = text
    this.text = ""
    for (i in strings.indices) {
        val indexStart: Int = txtLeft.indexOf(strings[i])
        if (indexStart > -1) {
            // Each piece runs from the start of the remaining text to the end of the match, so the
            // text between matches is kept without a color.
            val indexEnd = indexStart + strings[i].length
            val spannablePart = txtLeft.substring(0, indexEnd)
            val spannableString = SpannableString(spannablePart)
            spannableString.setSpan(
                ForegroundColorSpan(color),
                indexStart,
                indexEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The first entry replaces the text and later ones append.
            if (i == 0) this.text = spannableString else this.append(spannableString)
            if (i < strings.size) txtLeft = txtLeft.substring(indexEnd, txtLeft.length)
        }
    }
    // The tail after the last match is added without a span.
    if (txtLeft.isNotEmpty()) this.append(txtLeft)


}

// The forms below take the receiver as their first argument, as many callers use them; their JVM names differ from those of the
// extension forms.
@JvmName("addSearchOf") fun Activity?.addSearch(adapter: Searchable) = addSearch(this, adapter)
@JvmName("openWebOf") fun openWeb(activity: Activity, url: String) = activity.openWeb(url)
@JvmName("colorFilterOf") fun colorFilter(tab: TabLayout.Tab, selected: Boolean) = tab.colorFilter(selected)
@JvmName("hideOf") fun hide(view: View) = view.hide()
@JvmName("showOf") fun show(view: View) = view.show()
@JvmName("disableOf") fun disable(view: View) = view.disable()
/**
 * Unlike the extension forms, this one takes a flag: false routes to disable.
 */
@JvmName("enableOf") fun enable(view: View, enabled: Boolean = true) = if (enabled) view.enable() else view.disable()
@JvmName("slideDownOf") fun slideDown(view: View, callback: () -> Unit = {}) = view.slideDown(callback)
/**
 * Passes the nullable activity through to the extension, which needs a MainActivity.
 */
@JvmName("navigateToOf") fun navigateTo(activity: Activity?, fragment: Fragment) = activity.navigateTo(fragment)
@JvmName("setStatusBarColorOf") fun setStatusBarColor(activity: Activity, colorId: Int) = activity.setStatusBarColor(colorId)
@JvmName("closeSearchOf") fun closeSearch(activity: Activity) = activity.closeSearch()
@JvmName("tintOf") fun tint(view: ImageView, colorRes: Int) = view.tint(colorRes)
@JvmName("isNetworkAvailableOf") fun isNetworkAvailable(context: Context) = context.isNetworkAvailable()
@JvmName("getTutSkipCardOf") fun getTutSkipCard(activity: Activity, marginTop: Int = 40, endMargin: Int = 12) = activity.getTutSkipCard(marginTop, endMargin)
@JvmName("getTutNextCardOf") fun getTutNextCard(activity: Activity, marginBottom: Int = 80) = activity.getTutNextCard(marginBottom)
