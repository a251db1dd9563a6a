/*
 * Shows a confirmation dialog that, when accepted, erases session cookies for the web service
 * selected by webview_type and then restarts the calling activity. All the work happens in the
 * constructor: it stores the labels and the WebView, builds an AlertDialog with a linkified
 * message and shows it at once. The positive button's listener switches on wtype: most cases blank
 * a fixed list of cookie names on one or two domains through the shared CookieManager, while case
 * 2 instead runs a cookie-expiring script inside the given WebView. The context must be an
 * Activity, because the listener casts it in order to finish and relaunch it.
 */
package ru.dralelor.vkt4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

public class CookieCleaner {
    HashMap<String, String> user;
    String balance;
    String title;
    String message;
    String button_cancel;
    String button_ok;
    VktSessionManager VktSession;

    /**
     * Must be an Activity: the click listener casts it to finish and restart it, and any other
     * context throws ClassCastException there.
     */
    Context ctx;
    /**
     * Read only when the positive button is pressed; values 1 to 5, 7 and 8 select a cookie set,
     * and any other value clears nothing.
     */
    int wtype;
    /**
     * Only case 2 uses this WebView; the other cases work through CookieManager alone.
     */
    WebView mwebview;

    CookieManager cookieManager;

    /**
     * Constructing the object shows the dialog immediately; callers need nothing else. The
     * dialog_msg text is linkified, so links in it become tappable.
     */
    CookieCleaner(WebView webview, Context context, int webview_type, String balance, String dialog_title, String dialog_msg, String button_cancel, String button_ok) {

        ctx=context;
        title = dialog_title;
        message = dialog_msg;
        this.button_cancel = button_cancel;
        this.button_ok = button_ok;
        wtype = webview_type;
        mwebview = webview;

        // Linkify.ALL turns every pattern kind that Linkify recognises in the message into a
        // clickable span.
        final SpannableString spn = new SpannableString(message);
        Linkify.addLinks(spn, Linkify.ALL);

        cookieManager = CookieManager.getInstance();

        // Back or an outside tap dismisses the dialog without clearing anything; the negative
        // button has a null listener, so it only dismisses.
        AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(spn)
                .setCancelable(true)
                .setNegativeButton(button_cancel, null)
                .setPositiveButton(button_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                switch (wtype) {
                                    case 1:
                                        // Writing "name=" with no expiry replaces each listed
                                        // cookie on the domain with an empty value; it does not
                                        // delete the cookie entry.
                                        CookieManager.getInstance().setCookie(".vk.com", "_ym_uid=");
                                        CookieManager.getInstance().setCookie(".vk.com", "audio_vol=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixab=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixdt=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixflash=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixgroups_messages_btn_tt=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixlang=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixmdevice=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixrefkey=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixscreen_depth=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixseenads=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixsid=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixsslsid=");
                                        CookieManager.getInstance().setCookie(".vk.com", "remixtst=");
                                        break;

                                    case 2:
                                        // This type loads the page in the WebView and works
                                        // through page script rather than CookieManager. The
                                        // script defines and calls FunctionOne, which rewrites
                                        // each document.cookie entry as expired at the current
                                        // time with path=/.
                                        mwebview.loadUrl( "https://www.facebook.com" );
                                        // evaluateJavascript exists from API 19 (KITKAT) on; older
                                        // versions run the same script by loading it as a
                                        // "javascript:" URL.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                            String script = new StringBuilder()
                                                    .append("var FunctionOne = function () { ")
                                                    .append(" try{").
                                                            append("document.cookie.split(\";\")").
                                                            append(".forEach(function(c) { document.cookie = c.replace(/^ +/, \"\").replace(/=.*/, \"=;expires=\" + new Date().toUTCString() + \";path=/\"); });;}catch(e){}}; FunctionOne();").toString();

                                            // The null callback means the script's result is
                                            // ignored.
                                            mwebview.evaluateJavascript(script, null);

                                        } else {
                                            String script = new StringBuilder()
                                                    .append("javascript:var FunctionOne = function () { ")
                                                    .append(" try{").
                                                            append("document.cookie.split(\";\")").
                                                            append(".forEach(function(c) { document.cookie = c.replace(/^ +/, \"\").replace(/=.*/, \"=;expires=\" + new Date().toUTCString() + \";path=/\"); });}catch(e){}}; FunctionOne();").toString();

                                            mwebview.loadUrl(script);
                                        }
                                        break;
                                    // Same blanking approach as case 1, applied to a different
                                    // domain's cookie names.
                                    case 3:
                                        CookieManager.getInstance().setCookie(".twitter.com", "__utma=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "__utmz=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "_ga=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "_gat=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "_twitter_sess=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "auth_token=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "ct0=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "guest_id=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "kdt=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "lang=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "moments_profile_moments_nav_tooltip_other=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "moments_profile_moments_nav_tooltip_self=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "netpu=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "remember_checked_on=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "twid=");
                                        CookieManager.getInstance().setCookie(".twitter.com", "twitter_ads_id=");
                                        break;

                                    // Same blanking approach, for a shorter list of names on one
                                    // host-prefixed domain.
                                    case 4:
                                        CookieManager.getInstance().setCookie(".www.instagram.com", "__csrftoken=");
                                        CookieManager.getInstance().setCookie(".www.instagram.com", "__ds_user_id=");
                                        CookieManager.getInstance().setCookie(".www.instagram.com", "ig_pr=");
                                        CookieManager.getInstance().setCookie(".www.instagram.com", "ig_vw=");
                                        CookieManager.getInstance().setCookie(".www.instagram.com", "mid=");
                                        CookieManager.getInstance().setCookie(".www.instagram.com", "s_network=");
                                        CookieManager.getInstance().setCookie(".www.instagram.com", "sessionid=");
                                        break;

                                    // Types 5 and 7 share one list that blanks names on two
                                    // separate domains.
                                    case 5:
                                    case 7:
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "APISID=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "HSID=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "LOGIN_INFO=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "PREF=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "SAPISID=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "SID=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "SSID=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "VISITOR_INFO1_LIVE=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "YSC=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "_ga=");
                                        CookieManager.getInstance().setCookie(".www.youtube.com", "tKm6q.resume=");
                                        CookieManager.getInstance().setCookie(".plus.google.com", "APISID=");
                                        CookieManager.getInstance().setCookie(".plus.google.com", "HSID=");
                                        CookieManager.getInstance().setCookie(".plus.google.com", "NID=");
                                        CookieManager.getInstance().setCookie(".plus.google.com", "OTZ=");
                                        CookieManager.getInstance().setCookie(".plus.google.com", "S=");
                                        CookieManager.getInstance().setCookie(".plus.google.com", "SAPISID=");
                                        CookieManager.getInstance().setCookie(".plus.google.com", "SID=");
                                        CookieManager.getInstance().setCookie(".plus.google.com", "SSID=");
                                        break;

                                    // Same blanking approach as the other CookieManager cases, for
                                    // a further domain.
                                    case 8:
                                        CookieManager.getInstance().setCookie(".ok.ru", "AUTHCODE=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "CDN=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "JSESSIONID=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "LASTSRV=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "TD=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "TZ=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "TDZ=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "_flashVersion=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "_fo4cl=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "_ym_uid=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "bci=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "community-lang=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "cudr=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "klos=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "msg_conf=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "nbp=");
                                        CookieManager.getInstance().setCookie(".ok.ru", "viewport=");

                                        break;

                                    // Type 6 and any other value change no cookies, but the
                                    // activity is still restarted below.
                                    default:
                                        break;
                                }
                                ((Activity)(ctx)).finish();
                                // Relaunching with the activity's own intent rebuilds the screen
                                // from scratch after the cookies change; finish is called first,
                                // so the old instance is closed as the new one starts.
                                ctx.startActivity(((Activity) ctx).getIntent());
                            }
                        }).create();

        // show() must come before getButton and findViewById below, because AlertDialog creates
        // its button and message views only once it is shown; called earlier, both would return
        // null.
        dialog.show();

        final Button buttonPositive = dialog
                .getButton(AlertDialog.BUTTON_POSITIVE);
        // Colours the positive button; the next line sets LinkMovementMethod on the message view,
        // without which the Linkify spans would be drawn but would not respond to taps.
        buttonPositive.setTextColor(ContextCompat.getColor(ctx,R.color.vkt_dialog_buttons_colors));

        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

    }



    }
