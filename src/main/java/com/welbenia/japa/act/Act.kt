package com.welbenia.japa.act

object Act {
    /**
     * Hands a finished request's result to its caller.
     */
    fun interface FunObj {
        fun invoke(result: Any)
    }
}
