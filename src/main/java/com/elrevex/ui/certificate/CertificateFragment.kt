/*
 * Displays a certificate image fetched from the API and lets the user save it. onCreate builds the
 * PreferenceConfig. onViewCreated reads the id and name arguments and, when both are present,
 * loadCertificate enqueues a GET to the certificate endpoint. The anonymous callback parses the
 * image value from the response. On the UI thread it then loads that image with Glide, wires the
 * download button and swaps the placeholder for the container. downloadCertificate builds a URL
 * from the stored base URL, the id and the token, and hands it to DownloadManager.
 */
package com.elreVex.ui.certificate

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.elreVex.R
import com.elreVex.utils.ApiClient
import com.elreVex.utils.DownloadManager
import com.elreVex.utils.PreferenceConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class CertificateFragment : Fragment() {
    /**
     * Assigned in onCreate, which precedes onViewCreated, so downloadCertificate can rely on it.
     */
    private lateinit var preferenceConfig: PreferenceConfig;
    private var certificateId: String? = null
    /**
     * Used only to name the downloaded file.
     */
    private var certificateName: String? = null;
    private var LOG_TAG = "CERTIFICATE"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_certificate, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.certificate)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.certificateId = this.arguments?.getString(getString(R.string.certificate_id))
        this.certificateName = this.arguments?.getString(getString(R.string.certificate_name_key))

        // Both arguments are required. If either is missing, a toast is shown and the placeholder
        // stays visible, since no request is made.
        if (this.certificateId == null || this.certificateName == null) {
            Toast.makeText(
                context,
                getString(R.string.empty_certificate_id),
                Toast.LENGTH_LONG
            ).show();
        } else {
            loadCertificate();
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs after the fragment is attached, so the context is normally present; if it
        // is null, !! throws.
        this.preferenceConfig = context?.let { PreferenceConfig(it) }!!;
    }

    private fun loadCertificate() {
        // Example: id "42" gives "certificates/42" relative to the client's base.
        val endpoint = "certificates/${this.certificateId}"
        val context = this.context;

        if (context != null) {
            val apiClient = ApiClient(context);
            val call = apiClient.get(endpoint);

            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val json = response.body!!.string();
                    // The body is logged before the status check, so failing responses are logged
                    // under the same message.
                    Log.d(LOG_TAG, "Certificate success response: $json");
                    // As in the blog fragment, any status above 200 is shown as a failure.
                    if (response.code > 200) {
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            val placeholder =
                                requireView().findViewById<TextView>(R.id.certificate_placeholder)
                            placeholder!!.text = getString(R.string.failed_to_fetch_data)
                            Toast.makeText(
                                this@CertificateFragment.context,
                                getString(R.string.failed_to_fetch_data),
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        // ignoreUnknownKeys lets the response carry fields that Certificate does
                        // not declare.
                        val jsonBuilder = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true));
                        val certificate = try {
                            // Only the image field is kept, and Glide loads that value directly.
                            jsonBuilder.parse(Certificate.serializer(), json).image
                        } catch (e: Exception) {
                            // Calls this object's own onFailure with the wrapped error; return
                            // stops the success path.
                            return onFailure(call, IOException(e))
                        }
                        Log.d(LOG_TAG, "Certificate data: $certificate")
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            Glide.with(this@CertificateFragment.context!!)
                                .load(certificate)
                                .placeholder(R.drawable.ic_panorama_grey_24dp)
                                .into(requireView().findViewById<ImageView>(R.id.certificate_image)!!)

                            val downloadButton = requireView().findViewById<Button>(R.id.certificate_download_btn)
                            // The listener is attached only after a successful load, so the button
                            // does nothing before that.
                            downloadButton!!.setOnClickListener {
                                downloadCertificate()
                            }

                            val placeholder =
                                requireView().findViewById<TextView>(R.id.certificate_placeholder)
                            placeholder!!.visibility = View.GONE

                            val container =
                                requireView().findViewById<LinearLayout>(R.id.certificate_container)
                            container!!.visibility = View.VISIBLE
                        }
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e(LOG_TAG, "Error $e")
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        val placeholder =
                            requireView().findViewById<TextView>(R.id.certificate_placeholder)
                        placeholder!!.text = getString(R.string.failed_to_fetch_data)
                        Toast.makeText(
                            this@CertificateFragment.context,
                            getString(R.string.failed_to_fetch_data),
                            Toast.LENGTH_LONG
                        ).show();
                    }
                }
            });
        }
    }

    private fun downloadCertificate() {
        val baseUrl: String = this.preferenceConfig.getBaseUrl()
        // The path is appended directly to the base URL, so the base must end with a slash. For id
        // 42 the result is base + "certificates/42?image&token=" + token, with the token passed in
        // the query string.
        val uri: Uri = Uri.parse(
            baseUrl
                + "certificates/" + this.certificateId
                + "?image&token=" + this.preferenceConfig.getToken()
        );

        // The name is used as given plus ".jpg", e.g. "Course A" becomes "Course A.jpg".
        val fileName = this.certificateName + ".jpg"
        val downloadManager = DownloadManager(context!!);
        downloadManager.download(uri, fileName)
    }
}
