/*
 * Hosts the web view fragment and routes deep links and the back button to it. A launch or new
 * intent is saved as the shared last path when its URL has the site's scheme and host. On a new
 * intent the URL is also loaded at once into the first child of the navigation host. On first
 * launch the fragment reads the saved path when its view is created. Back walks the web view
 * history first and only then leaves the screen.
 */
package com.braletix.black.exchanger

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.braletix.black.exchanger.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private var _binding: ActivityMainBinding? = null

    private val binding get() = _binding!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        _binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // On first launch the link is only stored; the fragment reads it when its view is created.
        // A recreated activity keeps the page it had, so the launch link is not read again.
        if (savedInstanceState == null) {
            initByIntent(intent, false)
        }
    }

    override fun onNewIntent(newIntent: Intent) {
        super.onNewIntent(newIntent)
        initByIntent(newIntent, true)
    }

    /**
     * Returns null when no navigation host is found; otherwise its first child is cast, so that
     * child must be a WVFragment.
     */
    fun getFragment(): WVFragment? {
        val navHostFragment =
            supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        return navHostFragment?.childFragmentManager?.getFragments()?.get(
            0,
        ) as WVFragment?
    }

    fun initByIntent(newIntent: Intent, reloadAllowed: Boolean) {
        val action: String? = newIntent.getAction()
        val data: Uri? = newIntent.getData()
        if(data != null && isAppUrl(data)) {
            // when started app by link we get the link
            Log.d(Constants.TAG, "action: " + action + " data: " + data)
            GlobalApplication.saveLastPath(data.toString())
            val wvFragment = getFragment();

            if (reloadAllowed && wvFragment != null) {
                wvFragment.loadUrl(data.toString())
            }
        }
    }

    private fun isAppUrl(uri: Uri): Boolean {
        val root = Uri.parse(Constants.POSSIBLE_ROOT)
        return root.scheme.equals(uri.scheme, true) && root.host.equals(uri.host, true)
    }

    override fun onBackPressed() {
        val wvFragment = getFragment();
        if (wvFragment != null) {
            // goBack returns false when the web view has no history, and only then does the
            // default handling run.
            if (!wvFragment.goBack()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        _binding = null
    }
}
