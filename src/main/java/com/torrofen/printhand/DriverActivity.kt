/*
 * Displays one catalogue driver, read from the launching intent's extras, as its name plus one row
 * per option listing that option's values. Both entry points write the driver with
 * putDriverExtras: start for plain viewing and Contract for picking. getDriverFromIntent reads it
 * back here on arrival, and again in parseResult from the result intent. Only the "is_pick" extra
 * that Contract adds makes the select button visible. Pressing that button returns the same driver
 * under RESULT_OK and finishes.
 */
package com.torrofen.printhand

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import app.driver.DriverInfo
import com.torrofen.printhand.DriversActivity.Companion.putDriverExtras

/**
 * Shows one driver of the catalogue with the options it offers, each option's values with the
 * default one marked. In pick mode (started through Contract) the user takes the driver with the
 * select button, which returns it to the caller.
 */
class DriverActivity : BaseActivity() {

    /**
     * True only when the screen was opened through Contract; a missing extra or a null intent
     * means plain viewing.
     */
    private val pickFlag by lazy { intent?.getBooleanExtra("is_pick", false) ?: false }

    override fun shouldPopBackStack() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver)
        setupToolbar(findViewById(R.id.toolbar))
        applyInsetMargins(findViewById<View>(R.id.insets_root))
        // A driver that can no longer be found closes the screen without a result.
        val driver = DriversActivity.getDriverFromIntent(intent)
        if (driver == null) {
            finish()
            return
        }
        title = driver.getName()
        findViewById<TextView>(R.id.driver_name).text = driver.getName()
        val options = findViewById<LinearLayout>(R.id.options)
        for (pair in driver.optionPairs(this)) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_driver_option, options, false)
            // first() yields all of the option's values and second() the one currently selected,
            // which may be null and then leaves the row title empty.
            val selected = pair.second()
            row.findViewById<TextView>(R.id.title).text = selected?.let(::label) ?: ""
            row.findViewById<TextView>(R.id.values).text =
                pair.first().joinToString(", ") { if (it === selected) "[" + label(it) + "]" else label(it) }
            options.addView(row)
        }
        findViewById<Button>(R.id.select).apply {
            visibility = if (pickFlag) View.VISIBLE else View.GONE
            setOnClickListener {
                // The result carries the driver in the same extras start and Contract use, so
                // parseResult reads it back with getDriverFromIntent.
                setResult(Activity.RESULT_OK, Intent().putDriverExtras(driver))
                finish()
            }
        }
    }

    /**
     * Falls back from label to name, then to an empty string.
     */
    private fun label(value: options.AttributeOption.OptionValue): String = value.label ?: value.name ?: ""

    /** Opens a driver for pick mode and gives back the driver taken, or null on cancel. */
    class Contract : ActivityResultContract<DriverInfo, DriverInfo?>() {
        override fun createIntent(context: Context, input: DriverInfo): Intent =
            Intent(context, DriverActivity::class.java)
                .putExtra("is_pick", true)
                .putDriverExtras(input)

        override fun parseResult(resultCode: Int, intent: Intent?): DriverInfo? =
            if (resultCode == Activity.RESULT_OK) DriversActivity.getDriverFromIntent(intent) else null
    }

    companion object {
        /** Shows a driver and its options, without picking. */
        fun start(activity: Activity, driver: DriverInfo) {
            activity.startActivity(Intent(activity, DriverActivity::class.java).putDriverExtras(driver))
        }
    }
}
