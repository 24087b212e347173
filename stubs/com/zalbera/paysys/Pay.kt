// Stand-in for the maker's billing library (com.zalbera.paysys), which no registry serves.
// No payment can be made here, so it always answers unpaid; only a test's own call sets paid.
package com.zalbera.paysys

import android.content.Context

object Pay {
    var paid = false

    fun check(context: Context): Boolean = paid
}
