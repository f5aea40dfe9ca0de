package com.welbenia.japa.act

/**
 * Posted after a translation is stored, so the history list re-reads its records.
 */
class RefreshEvent
