/*
 * Decides what happens to each URL the WebView is about to navigate to. Bridge URLs go to
 * routeRequest. Local, file and web URLs are steered by control query parameters into a browser, a
 * new launcher activity, a custom tab, a tab switch or a broadcast. Mailto URLs open a mail
 * chooser, and other schemes go to external apps after a scheme whitelist check. Anything left
 * over is resolved against the current contents and loaded if the whitelist allows it.
 * handleUriRequest fixes this order, and shouldOverrideUrlLoading returns its result, so true
 * keeps the WebView from loading the URL itself. Page start and finish are passed to the
 * AppWebView, and resource interception here returns null, so the WebView serves each resource.
 */
package com.fenmero.app.ui.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenmero.app.R;
import com.fenmero.app.contents.ContentsConfig;
import com.fenmero.app.contents.ContentsManager;
import com.fenmero.app.contents.WebContents;
import com.fenmero.app.contents.Whitelist;
import com.fenmero.app.ui.activities.LauncherActivity;
import com.fenmero.app.utilities.FileUtility;
import com.fenmero.app.utilities.UrlUtility;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class overrides the String-based WebViewClient callbacks, and the API-level subclasses add
 * the request-object ones.
 */
class AppWebViewClient19 extends AppWebViewClient {
    // Logger.
    private static final String logTag = "Fenmero_" + AppWebViewClient19.class.getSimpleName();
    /**
     * openExternalUri tries these schemes first, matching them case-insensitively.
     */
    private static final String[] externalSchemes = new String[]{"geo", "market", "tel"};

    /**
     * Returns true once it has acted on the URL by starting an activity, sending a broadcast or
     * opening a view. It returns false when nothing was done. Control query keys are stripped from
     * newUrl so the target never sees them, while unknown keys stay in the URL.
     */
    private boolean launchFromUrl(AppWebView view, Uri url, boolean requiresVisibleToolbar) {

        Context context = view.getContext();
        NavigationBarView.ToolbarPosition toolbarPosition = NavigationBarView.ToolbarPosition.NONE;

        String ext = null;
        boolean launchWebView = false;
        boolean launchBrowser = false;
        boolean closeLauncher = false;
        boolean launchChromeTab = false;
        boolean newWebView = false;
        int firstTabIndex = -1;

        String scheme = url.getScheme();
        String path = url.getFragment();

        String file = url.getLastPathSegment();
        if ((file != null)) {
            // Splits the last path segment at its final dot. For report.v2.pdf, group 2 is .pdf. A
            // segment with no dot does not match, and ext stays null.
            Pattern pattern = Pattern.compile("^(.*[^.]*)(\\.[^.]*)$");
            Matcher matcher = pattern.matcher(file);
            if (matcher.find() && (2 == matcher.groupCount())) {
                ext = matcher.group(2);
            }
        }
        Uri newUrl = url;

        // Keys come from the original URL, but values are read from newUrl. newUrl has lost only
        // the keys already handled, so each key still finds its own value. Key names match
        // case-insensitively, except url.
        Set<String> queryKeys = UrlUtility.getQueryParameterNames(url);
        if (queryKeys != null) {
            for (String key : queryKeys) {
                if ("launch_tab".equalsIgnoreCase(key)) {
                    List<String> valueList = UrlUtility.getQueryParameters(newUrl, key);
                    if ((valueList != null) && (valueList.size() > 0)) {
                        String value = valueList.get(0);
                        try {
                            // A value that is not a base-10 integer leaves firstTabIndex at -1.
                            firstTabIndex = Integer.valueOf(value, 10);
                        } catch (NumberFormatException e) {
                        }
                    }
                } else if ("launch_browser".equalsIgnoreCase(key)) {
                    List<String> valueList = UrlUtility.getQueryParameters(newUrl, key);
                    if ((valueList != null) && (valueList.size() > 0)) {
                        String value = valueList.get(0);
                        if ("yes".equalsIgnoreCase(value)) {
                            launchBrowser = true;
                        }
                    }
                } else if ("launch_webview".equalsIgnoreCase(key)) {
                    List<String> valueList = UrlUtility.getQueryParameters(newUrl, key);
                    if ((valueList != null) && (valueList.size() > 0)) {
                        String value = valueList.get(0);
                        if ("yes".equalsIgnoreCase(value)) {
                            toolbarPosition = NavigationBarView.ToolbarPosition.BOTTOM;
                        } else if ("yes_without_toolbar".equalsIgnoreCase(value)) {
                            toolbarPosition = NavigationBarView.ToolbarPosition.HIDDEN;
                        } else if ("top".equalsIgnoreCase(value)) {
                            toolbarPosition = NavigationBarView.ToolbarPosition.TOP;
                        } else if ("bottom".equalsIgnoreCase(value)) {
                            toolbarPosition = NavigationBarView.ToolbarPosition.BOTTOM;
                        }
                    }
                    // Any launch_webview key turns launchWebView on, even with an unrecognised
                    // value, which leaves the toolbar at NONE. Both yes and bottom give BOTTOM.
                    launchWebView = true;
                } else if ("close_webview".equalsIgnoreCase(key)) {
                    List<String> valueList = UrlUtility.getQueryParameters(newUrl, key);
                    if ((valueList != null) && (valueList.size() > 0)) {
                        String value = valueList.get(0);
                        if ("yes".equalsIgnoreCase(value)) {
                            closeLauncher = true;
                        }
                    }
                } else if ("new_webview".equalsIgnoreCase(key)) {
                    List<String> valueList = UrlUtility.getQueryParameters(newUrl, key);
                    if ((valueList != null) && (valueList.size() > 0)) {
                        String value = valueList.get(0);
                        if ("yes".equalsIgnoreCase(value)) {
                            newWebView = true;
                        }
                    }
                } else if ("launch_chrome_tab".equalsIgnoreCase(key)) {
                    List<String> valueList = UrlUtility.getQueryParameters(newUrl, key);
                    if ((valueList != null) && (valueList.size() > 0)) {
                        String value = valueList.get(0);
                        if ("yes".equalsIgnoreCase(value)) {
                            launchChromeTab = true;
                        }
                    }
                } else if ("url".equals(key)) {
                    // A url key ends the method at once. Its value is broadcast as LOAD_URL, and
                    // no flag set by earlier keys takes effect.
                    String value = UrlUtility.getQueryParameter(newUrl, key);
                    Intent intent = new Intent("com.fenmero.intent.action.LOAD_URL");
                    intent.putExtra("url", value);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    return true;
                } else {
                    // unknown parameters stay in the URL
                    continue;
                }
                // Only handled keys reach this line. For example, a.html?launch_webview=top&x=1
                // leaves with toolbar TOP, launchWebView set and x=1 still in the URL.
                newUrl = UrlUtility.removeQueryParameter(newUrl, key);
            }
        }

        // A remote PDF is marked for the browser, although the targetBlankLauncher switch below
        // may still replace that choice. A file PDF is opened in a viewer app inside this branch
        // and never reaches the flag handling.
        if (".pdf".equalsIgnoreCase(ext)) {
            // scheme != file
            if ("http".equalsIgnoreCase(scheme)
                    || "https".equalsIgnoreCase(scheme)) {
                launchBrowser = true;
            }
            // scheme == file
            else if ("file".equalsIgnoreCase(scheme)) {

                // in case of FileURI does not exist
                File target = new File(newUrl.getPath());
                if (!target.exists()) {
                    return false;
                }

                // make cache
                File cacheDir = new File(context.getCacheDir(), "pdf_cache");
                // The copy is named after the file alone, so same-named files from different
                // folders share one cache path.
                File cache = new File(cacheDir, target.getName());

                // copy cache.
                boolean copyResult = FileUtility.copyFile(target, cache, true);
                if (!copyResult) {
                    return false;
                }

                // The authority is the package name plus .provider, which must match the
                // FileProvider declared for the app. The read grant lets the viewer open the
                // content URI.
                Uri contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()
                        + ".provider", cache);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentUri, "application/pdf");
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    return false;
                }
            }
        }

        // With requiresVisibleToolbar, the contents' targetBlankLauncher overrides the browser,
        // webview and custom tab flags that came from the query. closeLauncher, newWebView and the
        // tab index are left as they were, and an unmatched launcher value keeps the query's
        // choice.
        if (requiresVisibleToolbar) {
            WebContents contents = view.getWebContents();
            if (contents != null) {
                ContentsConfig contentsConfig = contents.getContentsConfig();
                if (contentsConfig != null) {
                    switch (contentsConfig.targetBlankLauncher) {
                        case BROWSER: {
                            launchBrowser = true;
                            launchWebView = false;
                            launchChromeTab = false;
                            break;
                        }

                        case WEBVIEW: {
                            launchWebView = true;
                            launchBrowser = false;
                            launchChromeTab = false;
                            toolbarPosition = contentsConfig.defaultNavigationBarPosition;
                            break;
                        }

                        case EMBEDDED: {
                            launchChromeTab = true;
                            launchWebView = false;
                            launchBrowser = false;
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }

        // Only the first set choice runs, in this order: a tab index above 0, the browser, a new
        // launcher activity, the close broadcast, a custom tab, then a new web view. A launch_tab
        // of 0 is not acted on. With nothing set, the method returns false.
        if (firstTabIndex > 0) {
            Intent intent = new Intent("com.fenmero.intent.action.FIRST_TAB");
            intent.putExtra("tabIndex", firstTabIndex);
            intent.putExtra("url", newUrl.toString());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return true;
        }
        if (launchBrowser) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, newUrl);
                context.startActivity(intent);
                return true;
            } catch (Exception e) {
                // Any failure to start the activity, not only a missing handler, returns false.
                return false;
            }

        } else if (launchWebView) {
            // Starts a separate LauncherActivity with the cleaned URL and the toolbar position's
            // value as extras.
            Intent intent = new Intent(context, LauncherActivity.class);
            intent.putExtra("launchMode", 1);
            intent.putExtra("url", newUrl.toString());
            intent.putExtra("toolbarPosition", toolbarPosition.value);
            context.startActivity(intent);
            return true;
        } else if (closeLauncher) {
            Intent intent = new Intent("com.fenmero.intent.action.CLOSE_LAUNCHER");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return true;
        } else if (launchChromeTab) {
            new CustomTabsIntent.Builder().build().launchUrl(context, newUrl);
            return true;
        } else if (newWebView) {
            view.openNewWebView(newUrl.toString());
            return true;
        }
        return false;
    }

    /**
     * The scheme checks here are case-sensitive, unlike the ones in launchFromUrl. A URL of any
     * other scheme reaches launchFromUrl only when it has a url query value; otherwise it goes to
     * openExternalUri.
     */
    private boolean handleUrl(AppWebView view, Uri uri, boolean requiresVisibleToolbar) {
        String scheme = uri.getScheme();
        String url = uri.toString();
        if ("local".equals(scheme)
                || "file".equals(scheme)
                || "http".equals(scheme)
                || "https".equals(scheme)) {
            return launchFromUrl(view, uri, requiresVisibleToolbar);
        } else if (MailTo.isMailTo(url)) {
            // The mailto query is replayed as a file URL so that control keys in it can act. That
            // result is ignored, and the return value depends only on whether the mail chooser
            // starts.
            launchFromUrl(view, Uri.parse("file://?" + uri.getQuery()), requiresVisibleToolbar);
            return sendMailTo(view, uri);
        } else {
            // if "url" has any value, the value is url format
            // open it on the web view.
            if (UrlUtility.getQueryParameter(uri, "url") != null) {
                return launchFromUrl(view, uri, requiresVisibleToolbar);
            } else {
                return openExternalUri(view, uri);
            }
        }
    }

    private boolean sendMailTo(AppWebView view, Uri uri) {
        Context context = view.getContext();
        MailTo mailTo = MailTo.parse(uri.toString());
        // Fields missing from the URL are left out of the intent. To and cc each go in as a
        // one-element array holding the string MailTo returned.
        String to = mailTo.getTo();
        String cc = mailTo.getCc();
        String subject = mailTo.getSubject();
        String body = mailTo.getBody();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (cc != null) intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        if (to != null) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body);

        try {
            // The chooser is started from the view's context as an Activity, titled with the
            // localized confirmation label.
            Activity activity = (Activity) context;
            String label = activity.getResources().getString(R.string.fenmero_label_confirmation);
            Intent chooser = Intent.createChooser(intent, label);
            activity.startActivity(chooser);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private boolean openExternalUri(AppWebView view, Uri uri) {
        // check urlscheme whitelist
        WebContents contents = view.getWebContents();
        // Returns false when the scheme whitelist blocks the URL, after notifying the view.
        // Without contents or a whitelist, no check is made.
        if ((contents != null)) {
            String url = uri.toString();
            Whitelist whitelist = contents.getWhitelist();
            if ((whitelist != null) && !whitelist.isAllowedForScope(url, Whitelist.WhitelistScope.SCOPE_URLSCHEME)) {
                view.notifyWhitelistBlocked(null, url, Whitelist.WhitelistScope.SCOPE_URLSCHEME);
                return false;
            }
        }

        Context context = view.getContext();
        String scheme = uri.getScheme();
        // geo, market and tel are tried first. If one of them has no handler, or the scheme is
        // another one, the general ACTION_VIEW attempt below runs.
        for (String supportedScheme : externalSchemes) {
            if (supportedScheme.equalsIgnoreCase(scheme)) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    context.startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    break;
                }
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }


    /**
     * Runs three stages in order: the API bridge, URL handling, then loading the URL resolved
     * against the current contents. It returns false only when no stage takes the URL, which lets
     * the WebView load the original URL.
     */
    boolean handleUriRequest(AppWebView view, Uri uri, boolean requiresVisibleToolbar) {
        Context context = view.getContext();
        boolean result = routeRequest(view, uri);
        if (!result) {
            result = handleUrl(view, uri, requiresVisibleToolbar);
        }
        if (!result) {
            ContentsManager manager = ContentsManager.getInstance();
            WebContents contents = manager.getCurrentContents(context);
            if (contents != null) {
                Uri resolved = contents.resolveUri(context, view, uri.toString());
                // A null resolution leaves result false.
                if ((resolved != null)) {
                    String url = resolved.toString();
                    Whitelist whitelist = contents.getWhitelist();
                    boolean allowed = (whitelist == null) || whitelist.isAllowedForScope(url, Whitelist.WhitelistScope.SCOPE_DEFAULT);
                    if (allowed) {
                        view.loadUrl(resolved.toString());
                        result = true;
                    } else {
                        view.notifyWhitelistBlocked(null, url, Whitelist.WhitelistScope.SCOPE_DEFAULT);
                        // taken over, so that the web view does not load the blocked page itself
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    WebResourceResponse interceptFileRequest(AppWebView view, Uri uri) {
        String scheme = uri.getScheme();
        String authority = uri.getAuthority();
        String path = uri.getPath();
        // Only file URLs with no authority and a non-empty path are looked at, and they are
        // resolved under the view's web contents directory. Every path through this method returns
        // null.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)
                && TextUtils.isEmpty(authority)
                && !TextUtils.isEmpty(path)) {
            File privateLocalStorageDir = view.getWebContentsDir();
            if (privateLocalStorageDir != null) {
                File file = new File(privateLocalStorageDir, path);
                file.exists();
            }
        }
        return null;
    }

    boolean handleUri(AppWebView webView, Uri uri) {
        // This navigation path passes requiresVisibleToolbar as false, so the targetBlankLauncher
        // override is not applied here.
        return handleUriRequest(webView, uri, false);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Only AppWebView instances are forwarded; other WebView types are ignored.
        if (view instanceof AppWebView) {
            ((AppWebView) view).handlePageFinished(url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (view instanceof AppWebView) {
            ((AppWebView) view).handlePageStarted(url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // This String variant returns null for a null url, an unparsable url or a view that is not
        // an AppWebView.
        WebResourceResponse result = null;
        if (view instanceof AppWebView) {
            if (url != null) {
                Uri uri = Uri.parse(url);
                if (uri != null) {
                    result = interceptFileRequest((AppWebView) view, uri);
                }
            }
        }
        return result;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the URL, and false lets it proceed.
        boolean result = false;
        if (view instanceof AppWebView) {
            Uri uri = Uri.parse(url);
            if ((uri != null) && handleUri((AppWebView) view, uri)) {
                result = true;
            }
        }
        return result;
    }
}
