/*
 * Loads a URL into the layout's browser view once the hosting activity is created. The URL arrives
 * through create and is kept only in a plain field.
 */
package com.welvirel.am.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.welvirel.am.R
import kotlinx.android.synthetic.main.fragment_internal_browser.view.*

class InternalBrowserFragment : Fragment() {
    var url : String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_internal_browser, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.browser.loadUrl(url)
    }

    companion object {
        fun create(url: String) : InternalBrowserFragment {
            val fragment = InternalBrowserFragment()
            // Not placed in arguments, so a fragment the system recreates from saved state gets
            // the field's default instead.
            fragment.url = url
            return fragment
        }
    }
}
