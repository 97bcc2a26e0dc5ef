/*
 * Shows the backend's hosted pay-now page for one student in a WebView, under a bar whose close
 * icon leaves the page. The page lives at pay_now/<studentId> on the API's base URL. A thin
 * progress bar runs while a page loads, and links the page opens stay inside the WebView.
 */
package com.garvalin.attendance.ui.studentdetails.paynow

import android.graphics.Bitmap
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.garvalin.attendance.data.remote.RetrofitClient
import com.garvalin.attendance.ui.theme.appBackground
import com.garvalin.attendance.ui.theme.appPrimary
import com.garvalin.attendance.ui.theme.appSurface
import com.garvalin.attendance.ui.theme.appTextPrimary
import com.garvalin.attendance.ui.theme.appTextSecondary

/**
 * Shows one student's hosted pay-now page in a WebView under a top bar whose icon button calls
 * onBack. The URL is built once per studentId: a trailing slash is trimmed from the Retrofit base
 * URL so the path joins with one slash, and the id is percent-encoded. A blank id shows a message
 * and never creates the WebView. The WebViewClient callbacks write isPageLoading, and that state
 * decides whether the progress bar is drawn above the page.
 */
@Composable
fun PayNowWebScreen(
    studentId: String,
    onBack: () -> Unit
) {
    // Example: a base ending in "api/" and the id "a b" give "api/pay_now/a%20b". Keying remember
    // on studentId rebuilds the string only when the id changes.
    val payNowUrl = remember(studentId) {
        "${RetrofitClient.baseUrl.trimEnd('/')}/pay_now/${Uri.encode(studentId)}"
    }
    // Starts true so the bar shows before onPageStarted first fires.
    var isPageLoading by remember { mutableStateOf(true) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(appBackground)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = appSurface,
            shadowElevation = 4.dp
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack, content = closeIconLambda)
                Text(
                    text = "Pay Now",
                    color = appTextPrimary,
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        if (studentId.isBlank()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(text = "Student unavailable", color = appTextSecondary, fontSize = 15.sp)
            }
            // Leaving the Column lambda here means neither the progress bar nor the WebView is
            // composed for a blank id.
            return@Column
        }

        if (isPageLoading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = appPrimary
            )
        }

        // The factory creates the WebView and calls loadUrl once, when the view enters
        // composition. With no update block, recomposition leaves the loaded page as it is.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    // JavaScript and DOM storage (localStorage and sessionStorage) are switched on
                    // in the WebView settings.
                    @Suppress("SetJavaScriptEnabled")
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = object : WebViewClient() {
                        // Every page start, link navigations included, shows the bar again, and
                        // onPageFinished hides it. Writing the Compose state from these callbacks
                        // triggers recomposition.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            isPageLoading = true
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            isPageLoading = false
                        }
                    }
                    // The URL comes from the remembered value above, so the page loads with the id
                    // the screen was composed with.
                    loadUrl(payNowUrl)
                }
            },
            onRelease = { webView -> webView.destroy() }
        )
    }
}
