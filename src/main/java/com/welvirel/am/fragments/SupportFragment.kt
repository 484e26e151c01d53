/*
 * Builds the support menu screen, where each row gets a pressed-state color selector and a click
 * handler. Most rows push another fragment through navigateTo, and the chat row opens a web page.
 * Product rows push a ProductChooseList built from two lambdas: one opens the chosen model's
 * detail fragment, and the other filters which products are listed. The handlers are wired in
 * onActivityCreated, once the inflated view and its synthetic row references exist. On each resume
 * the host toolbar is reset and tutorials are fetched again so the tutorials row can be disabled.
 */
package com.welvirel.am.fragments

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welvirel.am.InternalBrowserActivity
import com.welvirel.am.MainActivity
import com.welvirel.am.R
import com.welvirel.am.api.AltecManagerApi
import com.welvirel.am.disable
import com.welvirel.am.hide
import com.welvirel.am.navigateTo
import com.welvirel.am.selector
import com.welvirel.am.show
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_support.*

class SupportFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {



        return inflater.inflate(R.layout.fragment_support, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Only products whose hasFAQ is true are listed, and picking one opens that model's FAQ
        // screen.
        product_faq.selector(R.color.m_support_b, R.color.support_rows).setOnClickListener {
            navigateTo(activity,
                ProductChooseList.create({ navigateTo(activity, ProductFaqFragment.create(it.model)) }, {
                    it.hasFAQ
                }))
        }

        tips.selector(R.color.m_support_b).setOnClickListener {
            navigateTo(activity, TipsFragment())
        }

        contact_support.selector(R.color.m_support_b)
            .setOnClickListener {
                navigateTo(activity, ContactSupport())
            }

        chat_support
            .selector(R.color.m_support_b, R.color.support_rows)
            .setOnClickListener {
                open("https://widget-v4.tidiochat.com/chat.html?YOUR_TIDIO_PUBLIC_KEY")
            }
        product_qsg.selector(R.color.m_support_b, R.color.support_rows).setOnClickListener {
            navigateTo(activity, QuickStartGuidesFragment())
        }

        product_manuals.selector(R.color.m_support_b)
            .setOnClickListener {
                val title = getString(R.string.product_manuals)
                val productList = ProductChooseList.create({
                    navigateTo(activity, ProductManualsFragment.create(it.model))
                }, {
                    // A product is listed only when its manuals list is non-null and non-empty and
                    // the first entry's url is non-empty, so a product whose first manual has an
                    // empty url is left out even if a later entry has one.
                    !it.productManuals.isNullOrEmpty() && !it.productManuals?.get(0)?.url.isNullOrEmpty()
                }, "M", title)
                // This is set after create and before navigateTo, so the list already holds it
                // when it is shown.
                productList.type = 1
                navigateTo(activity, productList)
            }

        tutorials.selector(R.color.m_support_b, R.color.support_rows).setOnClickListener {
            val title = getString(R.string.tutorials)
            navigateTo(
                activity,
                ProductChooseList.create(
                    { navigateTo(activity, TutorialsFragment.create(it.model)) }, {
                        it.hasTuts
                    }, "T", title
                )
            )
        }

        firmware_updates.selector(R.color.m_support_b).setOnClickListener {
            navigateTo(activity, FirmwareUpdatesListFragment())
        }

    }

    private fun open(url: String) {
        // API 21 and above show the page in InternalBrowserActivity, while older devices hand the
        // URL to whatever app handles ACTION_VIEW.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            InternalBrowserActivity.start(activity, url)
        } else {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    override fun onResume() {
        super.onResume()
        // Every visit resets the shared toolbar, and the cast below requires the host activity to
        // be MainActivity.
        activity.hide(R.id.preview_mode, R.id.title_input, R.id.search_bar)
        activity.show(R.id.title, R.id.navigation_view)
        (activity as MainActivity).filterMenu(R.id.menu_support)

        // The request runs on an IO thread and its result arrives on the main thread, so disable()
        // touches the view on the UI thread. An empty collection disables the row, while an error
        // is only logged and leaves the row as it was.
        AltecManagerApi.instance.getTutorials()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                {
                    if (it.data.collection.isEmpty())
                        tutorials.disable()
                }, {
                    Log.e(TAG, "Could not get the tutorials list $it")
                }, {

                }
            )

    }

    override fun onPause() {
        super.onPause()

    }

    companion object {
        /**
         * Inside the companion object, this is the companion itself, so the name comes from the
         * companion's class.
         */
        val TAG: String = this::class.java.simpleName
    }
}
