package com.multi.appspace.runtime;

import com.multi.appspace.R;

/**
 * Resource ids of the host app that the runtime reads, under names that say what they are for.
 */
public final class AppResources {

    private AppResources() {
    }

    public static final class StringIds {
        public static final int toolsPanelUnavailable = R.string.tools_panel_unavailable;
        public static final int toolsOpenFailed = R.string.tools_open_failed;
        public static final int mapTeleportUnavailable = R.string.map_teleport_unavailable;
        public static final int mapOpenFailed = R.string.map_open_failed;
        public static final int daemonChannelName = R.string.daemon_channel_name;
        public static final int daemonChannelDescription = R.string.daemon_channel_description;
        public static final int notificationTitle = R.string.notification_title;
        public static final int daemonNotificationText = R.string.daemon_notification_text;
        public static final int keepAliveChannelName = R.string.keep_alive_channel_name;
        public static final int keepAliveChannelDescription = R.string.keep_alive_channel_description;
        public static final int keepAliveNotificationText = R.string.keep_alive_notification_text;

        private StringIds() {
        }
    }

    public static final class DrawableIds {
        public static final int iconPlaceholder = R.drawable.ic_placeholder;

        private DrawableIds() {
        }
    }
}
