/*
 * Inflates the web-view fragment layout and looks up its web view, pull-to-refresh container and
 * error card once, when the binding is built.
 */
package com.braletix.black.exchanger.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.braletix.black.exchanger.R

/**
 * Written by hand in place of the class that Android's view binding generates for fragment_wv.
 */
class FragmentWvBinding private constructor(val root: View) {
    /**
     * Each lookup uses !!, so a layout lacking one of these ids throws during inflate rather than
     * at first use.
     */
    val wv1: WebView = root.findViewById<WebView>(R.id.wv1)!!
    val swiper: SwipeRefreshLayout = root.findViewById<SwipeRefreshLayout>(R.id.swiper)!!
    val errorCard: View = root.findViewById<View>(R.id.error_card)!!

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FragmentWvBinding {
            return FragmentWvBinding(inflater.inflate(R.layout.fragment_wv, parent, attachToParent))
        }
    }
}
