/*
 * Turns a fixed Telegram or Discord invite URL into the best available way to open it.
 * openTelegram and openDiscord both funnel into openCommunity, which picks the URL, rejects
 * unconfigured values and asks buildDeepLink for an app-scheme form. tryOpenUri fires an
 * ACTION_VIEW intent for the deep link and then for the https link, pinning the intent to the
 * Telegram or Discord package when isPackageInstalled finds it. Only when both launches fail does
 * copyToClipboard put the https link on the clipboard, followed by a long toast. No state is kept
 * between calls.
 */
package com.multi.appspace.app.product;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.multi.appspace.R;

/**
 * Opens the community invite links for Telegram and Discord.
 *
 * <p>The app deep link is tried first, then the https link. If neither can be opened,
 * the link is copied to the clipboard. A link containing "replace" counts as not
 * configured and only shows a toast.
 */
public final class CommunityLinks {

    /** Supported community destinations. */
    public enum CommunityPlatform {
        DISCORD,
        TELEGRAM
    }

    /**
     * Both invite constants are checked only for emptiness and the "replace" marker; any other
     * value is treated as a real link.
     */
    public static final String TELEGRAM_INVITE_URL =
            "https://t.me/+exampleInvite";
    public static final String DISCORD_INVITE_URL = "https://discord.gg/exampleInvite";

    private CommunityLinks() {
    }

    /** Open the configured community on the given platform. */
    public static void openCommunity(Context context, CommunityPlatform platform) {
        // A null context or platform returns silently, with no toast, since a toast needs a
        // context.
        if (context == null || platform == null) {
            return;
        }
        // Any platform other than DISCORD falls to the Telegram URL.
        String url = platform == CommunityPlatform.DISCORD
                ? DISCORD_INVITE_URL : TELEGRAM_INVITE_URL;
        if (TextUtils.isEmpty(url) || url.contains("replace")) {
            Toast.makeText(context, R.string.community_link_not_configured, Toast.LENGTH_SHORT).show();
            return;
        }
        String deepLink = buildDeepLink(platform, url);
        if (deepLink != null && tryOpenUri(context, deepLink)) {
            return;
        }
        if (tryOpenUri(context, url)) {
            return;
        }
        copyToClipboard(context, url);
        Toast.makeText(context, R.string.community_link_copied, Toast.LENGTH_LONG).show();
    }

    /** Open the Telegram community invite link. */
    public static void openTelegram(Context context) {
        openCommunity(context, CommunityPlatform.TELEGRAM);
    }

    /** Open the Discord community invite link. */
    public static void openDiscord(Context context) {
        openCommunity(context, CommunityPlatform.DISCORD);
    }

    /**
     * Returns true once startActivity accepts the intent, and false on any throwable, such as
     * ActivityNotFoundException when nothing handles the URI. FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start it.
     */
    private static boolean tryOpenUri(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If the app scheme is chosen, route it to the app when installed.
            if (url.startsWith("tg://") && isPackageInstalled(context, "org.telegram.messenger")) {
                intent.setPackage("org.telegram.messenger");
            } else if (url.startsWith("discord://") && isPackageInstalled(context, "com.discord")) {
                intent.setPackage("com.discord");
            }
            context.startActivity(intent);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static String buildDeepLink(CommunityPlatform platform, String httpsUrl) {
        if (platform == CommunityPlatform.TELEGRAM) {
            try {
                Uri uri = Uri.parse(httpsUrl);
                if (uri.getHost() == null) {
                    return null;
                }
                String path = uri.getPath() != null ? uri.getPath() : "";
                if (path.startsWith("/+")) {
                    String invite = path.substring("/+".length());
                    if (!TextUtils.isEmpty(invite)) {
                        return "tg://join?invite=" + invite;
                    }
                }
                if (path.startsWith("/joinchat/")) {
                    String invite = path.substring("/joinchat/".length());
                    if (!TextUtils.isEmpty(invite)) {
                        return "tg://join?invite=" + invite;
                    }
                }
                String username = path.startsWith("/") ? path.substring(1) : path;
                int slash = username.indexOf('/');
                if (slash >= 0) {
                    username = username.substring(0, slash);
                }
                // A bare /joinchat/ path has an empty code and would otherwise resolve as a user
                // named joinchat, so it falls through to null instead.
                if (!TextUtils.isEmpty(username) && !username.contains("joinchat")) {
                    return "tg://resolve?domain=" + username;
                }
            } catch (Throwable ignored) {
                return null;
            }
        }
        if (platform == CommunityPlatform.DISCORD) {
            try {
                Uri uri = Uri.parse(httpsUrl);
                String path = uri.getPath();
                if (path != null && path.startsWith("/")) {
                    String code = path.substring(1);
                    int slash = code.indexOf('/');
                    if (slash >= 0) {
                        code = code.substring(0, slash);
                    }
                    if (!TextUtils.isEmpty(code)) {
                        return "discord://discord.com/invite/" + code;
                    }
                }
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Looks the package up with flags 0; only NameNotFoundException is caught and taken to mean
     * the package is not installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A missing ClipboardManager or any thrown error is ignored here, so openCommunity goes on to
     * show its copied toast either way.
     */
    private static void copyToClipboard(Context context, String url) {
        try {
            ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null) {
                manager.setPrimaryClip(ClipData.newPlainText("community", url));
            }
        } catch (Throwable ignored) {
        }
    }
}
