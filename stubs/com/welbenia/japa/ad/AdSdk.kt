/*
 * Stand-in for the ad service, which is not rebuilt: a placeholder banner and a placeholder reward
 * dialog. Nothing is fetched, shown from a network or paid.
 */
package com.welbenia.japa.ad

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

class AdSdk private constructor() {
    fun showBanner(activity: Activity?, container: ViewGroup) {
        container.addView(TextView(activity).apply {
            text = "广告"
            gravity = Gravity.CENTER
            setPadding(0, 24, 0, 24)
            setBackgroundColor(Color.parseColor("#FFF59D"))
        })
    }

    fun showReward(activity: Activity?) {
        AlertDialog.Builder(activity).setTitle("激励广告").setMessage("广告位").setPositiveButton("关闭", null).show()
    }

    companion object {
        private val instance = AdSdk()
        fun getInstance() = instance
    }
}
