// Stand-in for the billing library's payment screen: it only says that payment is not available.
package com.zalbera.paysys

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PaymentActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "此版本无法付款"
            setPadding(48, 48, 48, 48)
        })
    }
}
