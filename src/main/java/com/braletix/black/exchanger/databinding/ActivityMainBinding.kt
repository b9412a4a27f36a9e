/*
 * Inflates the main activity layout with no parent and keeps the resulting root view for the
 * activity to show.
 */
package com.braletix.black.exchanger.databinding

import android.view.LayoutInflater
import android.view.View
import com.braletix.black.exchanger.R

/**
 * Written by hand in place of the class that Android's view binding generates for activity_main.
 */
class ActivityMainBinding private constructor(val root: View) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // A null parent with attach false returns the layout's own root, unattached.
            return ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
        }
    }
}
