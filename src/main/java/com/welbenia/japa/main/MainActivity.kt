package com.welbenia.japa.main

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.welbenia.japa.R
import com.welbenia.japa.act.TranslateFragment
import com.welbenia.japa.act.TranslateRecordFragment

import kotlinx.android.synthetic.main.activity_main.*

/**
 * Holds the three screens in one container; the tabs show one and hide the others, so every
 * screen keeps running (the history stays registered for RefreshEvent).
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val screens = listOf(TranslateFragment(), VoiceFragment2(), TranslateRecordFragment())
        supportFragmentManager.beginTransaction().apply {
            screens.forEach { add(R.id.container, it).hide(it) }
        }.show(screens[0]).commitNow()
        listOf(tab_text, tab_voice, tab_history).forEachIndexed { i, tab ->
            tab.setOnClickListener {
                supportFragmentManager.beginTransaction().apply {
                    screens.forEach { hide(it) }
                }.show(screens[i]).commit()
            }
        }
    }
}
