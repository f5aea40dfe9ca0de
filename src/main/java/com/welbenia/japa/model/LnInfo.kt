package com.welbenia.japa.model

/**
 * A language as the sheets show it (name) and as the APIs read it (code).
 */
class LnInfo(val name: String, val code: String)
