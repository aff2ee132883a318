/*
 * Presents a subscription offer and drives the purchase through the anjlab BillingProcessor.
 * onCreate builds and initializes the processor, whose onBillingInitialized callback sets
 * billingReady. Only after that does the buy button start a subscription; before it, the button
 * just shows a toast. Results from the purchase flow return through onActivityResult into the
 * processor, which calls the handler methods that write the VIP and ad-free flags in AdSettings.
 */
package com.teldavan.musiccutter.utilss

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.TransactionDetails
import com.teldavan.musiccutter.R
import com.teldavan.musiccutter.activitys.ContenShowtActivity
import com.teldavan.musiccutter.activitys.SplashScreenActivi

class NewVipActivity : AppCompatActivity(), BillingProcessor.IBillingHandler {

    private lateinit var billingProcessor: BillingProcessor
    /**
     * Stays false until onBillingInitialized runs, so any click that comes earlier only shows the
     * failure toast.
     */
    private var billingReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)

        AppUtils.setStatusBarColor(this, R.color.darkpurple)

        billingProcessor = BillingProcessor.newBillingProcessor(this, getString(R.string.BASE64), this)
        billingProcessor.initialize()
        val buy = findViewById<Button>(R.id.btn_getvip)

        buy.setOnClickListener {
            if(billingReady) {
                // Starts the billing flow for the subscription product
                billingProcessor.subscribe(this, getString(R.string.SUBSCRIPTION_ID))

            } else {
                Toast.makeText(
                    applicationContext,
                    "Unable to initiate purchase",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Shows the close icon 3000 ms after creation, so it cannot be used to leave sooner,
        // though back can.
        Handler().postDelayed( {
            findViewById<ImageView>(R.id.close).visibility = View.VISIBLE
        }, 3000)

        findViewById<ImageView>(R.id.close).setOnClickListener {
            startActivity(Intent(applicationContext, ContenShowtActivity::class.java))
            finish()
            SplashScreenActivi.showInterstitial()
        }



    }

    override fun onBackPressed() {
        startActivity(Intent(applicationContext, ContenShowtActivity::class.java))
        finish()
        SplashScreenActivi.showInterstitial()
    }



    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The processor claims results from its own purchase flow, and anything it does not handle
        // falls through to the default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Releases the processor built in onCreate before the activity is torn down.
        billingProcessor.release()
        super.onDestroy()
    }

    override fun onBillingInitialized() {
        billingReady = true
    }

    override fun onPurchaseHistoryRestored() {
        // Clears both flags whenever a history restore completes.
        AdSettings.setVip(this, false)
        AdSettings.setAdFree(this, false)
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        try {
            Toast.makeText(this, "Thanks for your Purchased!", Toast.LENGTH_SHORT).show()
            // Sets both flags before this screen finishes itself, with no navigation to
            // ContenShowtActivity, unlike the close and back paths.
            AdSettings.setVip(this, true)
            AdSettings.setAdFree(this, true)
            this.finish()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBillingError(errorCode: Int, error: Throwable?) {
        Toast.makeText(this, "Unable to process billing", Toast.LENGTH_SHORT).show()
    }


}
