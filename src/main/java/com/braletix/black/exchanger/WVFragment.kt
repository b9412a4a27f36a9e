/*
 * Shows the site in a WebView, keeps the current URL in step with GlobalApplication, and shows an
 * error card while no network is available. When the view is created, the device language is
 * chosen and the saved path gets a language prefix and a utm_source tag before it is loaded. Links
 * on the site stay in the WebView and are saved; other https links open outside it. A network
 * callback is registered in onViewCreated and unregistered in onDestroyView; it tracks connected
 * networks and switches the error card on the UI thread.
 */
package com.braletix.black.exchanger

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.ConfigurationCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.braletix.black.exchanger.databinding.FragmentWvBinding
import java.util.ArrayList
import java.util.Locale

class WVFragment : Fragment() {

    private var _binding: FragmentWvBinding? = null

    private val binding get() = _binding!!

    /**
     * Read when the fragment is constructed, then read again in onViewCreated, so a link saved in
     * between is still the one used.
     */
    private var lastPath: String = GlobalApplication.getLastPath()

    private var lang = "en"
    private var isNetworkConnected = false

    /**
     * Asks for networks with internet over cellular or Wi-Fi; the same callback instance is
     * unregistered in onDestroyView.
     */
    public fun registerNetworkCallback() {
        val connectivityManager = requireActivity().getSystemService(
            Context.CONNECTIVITY_SERVICE,
        ) as ConnectivityManager
        val request = NetworkRequest.Builder()
        request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        request.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        connectivityManager.registerNetworkCallback(
            request.build(),
            connectivityManagerCallback,
        )
    }

    val connectivityManagerCallback: ConnectivityManager.NetworkCallback =
        object : ConnectivityManager.NetworkCallback() {
            // Networks are matched by handle, so a repeated onAvailable for one network adds it
            // once; the fragment counts as connected while this list is non-empty.
            private val activeNetworks: MutableList<Network> = ArrayList()
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                if (activeNetworks.stream()
                        .noneMatch { n: Network -> n.networkHandle == network.networkHandle }
                ) {
                    activeNetworks.add(network)
                }
                isNetworkConnected = !activeNetworks.isEmpty()
                onNetworkStateChange()
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                // Losing one of two networks, e.g. Wi-Fi while cellular stays up, leaves one
                // entry, so isNetworkConnected stays true.
                activeNetworks.removeIf { n: Network -> n.networkHandle == network.networkHandle }
                isNetworkConnected = !activeNetworks.isEmpty()
                onNetworkStateChange()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        _binding = FragmentWvBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        chooseLanguage()

        binding.wv1.getSettings().setJavaScriptEnabled(true)
        binding.wv1.setWebViewClient(object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val request_url = request.getUrl().toString();

                // Same-site links are saved as the shared last path as they are, without a
                // language prefix or utm tag.
                if ( isAppUrl( request.getUrl() ) ) {
                    lastPath = request_url;
                    GlobalApplication.saveLastPath(lastPath)

                    view.loadUrl(lastPath);
                    return false;
                }
                // Any other https link is handed to the system with utm_source added, and
                // returning true keeps the WebView from loading it; other schemes fall through to
                // the WebView.
                if ( request_url.startsWith( "https://", true ) ) {
                    // Link is external. Let the system handle it.
                    view.getContext().startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(addUtmSource(request_url)),
                        ),
                    );
                    return true;
                }
                return false;
            }
        });

        // The shared path is read again here so that a deep link saved by the activity before the
        // view existed is the page shown.
        lastPath = GlobalApplication.getLastPath()
        lastPath = addUtmSource(setUrlLanguage(lastPath))
        binding.wv1.loadUrl(lastPath);

        binding.swiper.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override
            fun onRefresh() {
                binding.wv1.reload();
                // Refreshing is cleared at once, so the spinner does not wait for the page to
                // finish.
                binding.swiper.setRefreshing(false);
            }
        })
        registerNetworkCallback();
    }

    private fun isAppUrl(uri: Uri): Boolean {
        val root = Uri.parse(Constants.POSSIBLE_ROOT)
        return root.scheme.equals(uri.scheme, true) && root.host.equals(uri.host, true)
    }

    public fun onNetworkStateChange()
    {
        // Network callbacks arrive off the main thread, so view changes are posted to the UI
        // thread; nothing happens once detached or once the view is destroyed.
        val activity: Activity? = getActivity()
        if (activity != null) {
            activity.runOnUiThread(object: Runnable {
                override fun run() {
                    if (_binding == null) return
                    if (isNetworkConnected) {
                        binding.errorCard.visibility = View.INVISIBLE
                    } else {
                        binding.errorCard.visibility = View.VISIBLE
                    }
                }
            })
        }
    }

    /**
     * Unregistering here matches the registration in onViewCreated; a UI update posted late sees
     * the null binding and returns.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val connectivityManager = requireActivity().getSystemService(
            Context.CONNECTIVITY_SERVICE,
        ) as ConnectivityManager
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
        _binding = null
    }

    /**
     * This reads binding, so it needs a live view; MainActivity falls back to default back
     * handling when it returns false.
     */
    public fun goBack(): Boolean {
        if (binding.wv1.canGoBack()) {
            binding.wv1.goBack();
            return true;
        }

        return false;
    }

    /**
     * Unlike links followed inside the page, a URL loaded here gets the language prefix and utm
     * tag before it is saved and shown.
     */
    public fun loadUrl(url: String) {
        lastPath = addUtmSource(setUrlLanguage(url));
        GlobalApplication.saveLastPath(lastPath)

        binding.wv1.loadUrl(lastPath);
    }

    /**
     * Only the first configured locale counts: ru gives ru, and any other language, e.g. de, gives
     * en.
     */
    fun chooseLanguage() {
        lang = "en";

        val firstLocale = ConfigurationCompat.getLocales(getResources().getConfiguration())[0]
        val russian = Locale("ru")

        if (firstLocale.getLanguage().equals(russian.getLanguage())) {
            lang = "ru"
        }
    }

    fun setUrlLanguage(url: String?): String {
        var url = url ?: Constants.DEFAULT_URL;

        // A URL already under /en/ or /ru/ is left as it is, whatever the device language.
        if (!url.startsWith("https://exchange.example/en/", true) &&
            !url.startsWith("https://exchange.example/ru/", true)) {
            // Use the language of the device
            if ("ru".equals(lang)) {
                // A URL without the root text, e.g. on another host, comes back unchanged.
                url = url.replace("https://exchange.example", "https://exchange.example/ru")
            } else {
                url = url.replace("https://exchange.example", "https://exchange.example/en")
            }
        }

        return url
    }

    fun addUtmSource(url: String?): String {
        var url = url ?: Constants.DEFAULT_URL;

        // An existing utm_source, in any case and anywhere in the URL, leaves the URL untouched,
        // so calling this twice adds one tag.
        if (url.indexOf("utm_source", 0, true) > -1) {
            return url;
        }

        // The tag goes before a fragment anchor, so that it reaches the server.
        val anchor = url.indexOf('#')
        if (anchor > -1) {
            return addUtmSource(url.substring(0, anchor)) + url.substring(anchor);
        }

        // An existing query gets the tag with &, e.g. ?x=1 becomes ?x=1&utm_source=mobile_app.
        if (url.indexOf('?') > -1) {
            url = url + "&utm_source=mobile_app";
        } else {
            url = url + "?utm_source=mobile_app";
        }

        return url;
    }
}
