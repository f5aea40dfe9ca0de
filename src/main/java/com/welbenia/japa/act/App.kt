package com.welbenia.japa.act

import android.app.Application

import com.blankj.utilcode.util.Utils

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        app = this
        // Library manifests are not merged here, so utilcode is initialised by hand.
        Utils.init(this)
    }

    companion object {
        private lateinit var app: App
        fun getApp(): App = app
    }
}
