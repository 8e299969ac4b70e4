package com.download.insta.save.model

class Session {
    var name = ""
    var value: String = ""
    /**
     * Starts false and can only be changed inside this class.
     */
    var selected = false
        private set
}
