package com.download.insta.save.model

import g.d0
import retrofit2.b_2
import retrofit2.u.d_2
import retrofit2.u.g_2
import retrofit2.u.t

interface MediaWebservice {
    @d_2
    fun fetchPage(
        @g_2("Cookie") cookie: String,
        @t param: String
    ): b_2<d0>
}
