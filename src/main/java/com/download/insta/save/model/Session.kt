package com.download.insta.save.model

class Session {
    var userId = ""
    var url: String = ""
    /**
     * Starts false and can only be changed inside this class.
     */
    var selected = false
        private set

    /**
     * A session without a user id can't fetch a story, so the user has to log in first.
     */
    fun needsLogin(): Boolean = userId.isEmpty()
}
