/*
 * Lists every supported marker kind and links each one to a stable string key, a label string
 * resource, an icon drawable and a primary flag. Marker resolves its typeKey to a constant through
 * fromKey. MarkerImageView decodes the iconRes of every constant when the view is constructed, so
 * each constant needs a decodable drawable. The declaration order sets the order of values(),
 * which determines both the order of the fromKey search and the order in which icons are loaded.
 */
package com.multi.appspace.app.tools;

import com.multi.appspace.R;

enum MarkerType {
    /**
     * Only the first two constants set isPrimary to true; every other constant passes false.
     */
    WERTHEIMER_TOWER(
            "wertheimer_tower", R.string.hethereau_marker_wertheimer_tower,
            R.drawable.wertheimer_tower_marker, true),
    RERORERO(
            "rerorero", R.string.hethereau_marker_rerorero,
            R.drawable.rerorero_phone_booth_marker, true),
    /**
     * All the constants from here to the end of the list are non-primary.
     */
    FISHING_SPOT(
            "fishing_spot", R.string.hethereau_marker_fishing_spot,
            R.drawable.fishing_spot_marker, false),
    TREASURE_BOX(
            "treasure_box", R.string.hethereau_marker_treasure_box,
            R.drawable.hethereau_treasure_box_marker, false),
    LOOT_CRATE(
            "loot_crate", R.string.hethereau_marker_loot_crate,
            R.drawable.hethereau_loot_crate_marker, false),
    TREASURE_ENVIR(
            "treasure_envir", R.string.hethereau_marker_treasure_envir,
            R.drawable.hethereau_treasure_envir_marker, false),
    SAFE(
            "safe", R.string.hethereau_marker_safe,
            R.drawable.hethereau_safe_marker, false),
    TREASURE_GIFT21(
            "treasure_gift21", R.string.hethereau_marker_treasure_gift21,
            R.drawable.hethereau_treasure_gift21_marker, false),
    ORACLE_STONE(
            "oracle_stone", R.string.hethereau_marker_oracle_stone,
            R.drawable.hethereau_oracle_stone_marker, false),
    STEALABLE_LOOT(
            "stealable_loot", R.string.hethereau_marker_stealable_loot,
            R.drawable.hethereau_stealable_loot_marker, false),
    HIDDEN_KEY(
            "hidden_key", R.string.hethereau_marker_hidden_key,
            R.drawable.hethereau_hidden_key_marker, false),
    VISION_SOUL(
            "vision_soul", R.string.hethereau_marker_vision_soul,
            R.drawable.hethereau_vision_soul_marker, false),
    LOST_ITEM(
            "lost_item", R.string.hethereau_marker_lost_item,
            R.drawable.hethereau_lost_item_marker, false),
    PHOTO_SPOT(
            "photo_spot", R.string.hethereau_marker_photo_spot,
            R.drawable.hethereau_photo_spot_marker, false),
    CITY_EVENT(
            "city_event", R.string.hethereau_marker_city_event,
            R.drawable.hethereau_city_event_marker, false),
    TRIAL(
            "trial", R.string.hethereau_marker_trial,
            R.drawable.hethereau_trial_marker, false),
    ANOMALY_ZONE(
            "anomaly_zone", R.string.hethereau_marker_anomaly_zone,
            R.drawable.hethereau_anomaly_zone_marker, false),
    WORLD_BOSS_TELEPORT(
            "world_boss_teleport", R.string.hethereau_marker_world_boss_teleport,
            R.drawable.hethereau_world_boss_teleport_marker, false),
    ANOMALY_HUNT(
            "anomaly_hunt", R.string.hethereau_marker_anomaly_hunt,
            R.drawable.hethereau_anomaly_hunt_marker, false),
    MAIN_QUEST(
            "main_quest", R.string.hethereau_marker_main_quest,
            R.drawable.hethereau_main_quest_marker, false),
    SIDE_QUEST(
            "side_quest", R.string.hethereau_marker_side_quest,
            R.drawable.hethereau_side_quest_marker, false),
    HOUSING(
            "housing", R.string.hethereau_marker_housing,
            R.drawable.hethereau_housing_marker, false),
    SERVICE(
            "service", R.string.hethereau_marker_service,
            R.drawable.hethereau_service_marker, false),
    SHOP(
            "shop", R.string.hethereau_marker_shop,
            R.drawable.hethereau_shop_marker, false),
    SPECIAL_PLACE(
            "special_place", R.string.hethereau_marker_special_place,
            R.drawable.hethereau_special_place_marker, false),
    TAXI(
            "taxi", R.string.hethereau_marker_taxi,
            R.drawable.hethereau_taxi_marker, false);

    /**
     * The lowercase string key used in marker data; each key is expected to match exactly one
     * constant.
     */
    final String key;
    /**
     * String resource id for the display label; nothing in this view reads it.
     */
    final int labelRes;
    /**
     * Drawable resource id; MarkerImageView decodes it once for each view.
     */
    final int iconRes;
    /**
     * Flag that sets the primary kinds apart; none of the code that uses this enum reads it.
     */
    final boolean isPrimary;

    MarkerType(String key, int labelRes, int iconRes, boolean isPrimary) {
        this.key = key;
        this.labelRes = labelRes;
        this.iconRes = iconRes;
        this.isPrimary = isPrimary;
    }

    /**
     * Linear, case-sensitive scan over all constants. If two constants shared a key, the first one
     * declared would always win.
     */
    static MarkerType fromKey(String key) {
        for (MarkerType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        // An unknown key, including null, fails here, so Marker construction fails with it rather
        // than creating a marker with no type.
        throw new IllegalArgumentException("unsupported Hethereau marker type: " + key);
    }
}
