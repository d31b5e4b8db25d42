/*
 * Publishes launcher shortcuts. Each instance carries one shortcut's rank, labels, icon name and
 * target URI. setDynamicShortcuts turns an array of them into ShortcutInfo entries and replaces
 * the app's dynamic shortcuts in one call, doing nothing when isSupported is false.
 */
package com.evrevel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Shortcut {

    private static final int API_REQUIRED = Build.VERSION_CODES.N_MR1; // API 25

    private int rank;
    private String title;
    private String subtitle;
    private String iconName;
    private String uri;

    public Shortcut(int rank, String title, String subtitle, String iconName, String uri) {
        this.rank = rank;
        this.title = title;
        this.subtitle = subtitle;
        this.iconName = iconName;
        this.uri = uri;
    }

    /**
     * Needs API 25 for ShortcutManager, and Feature.Shortcuts must be enabled in Application.
     */
    public static boolean isSupported() {
        return (Build.VERSION.SDK_INT >= API_REQUIRED) && Application.isFeatureEnabled(Application.Feature.Shortcuts);
    }

    public static void setDynamicShortcuts(Shortcut[] shortcuts) {
        if (!isSupported()) {
            return;
        }

        List<ShortcutInfo> list = new ArrayList<>();
        Context context = Activity.instance.getApplicationContext();
        Resources resources = Activity.instance.getResources();
        for (Shortcut shortcut : shortcuts) {
            // The icon name doubles as the shortcut id, so two entries with the same iconName
            // share one id.
            ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcut.iconName)
                    .setRank(shortcut.rank)
                    .setShortLabel(shortcut.title)
                    .setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(shortcut.uri)));
            // The long label is optional and set only for a non-empty subtitle.
            if (shortcut.subtitle != null && !shortcut.subtitle.isEmpty()) {
                builder.setLongLabel(shortcut.subtitle);
            }

            // Looks up a drawable named ic_shortcut_ plus the lower-cased icon name, so "Play"
            // resolves to ic_shortcut_play. getIdentifier returns 0 when no such drawable exists.
            int id = resources.getIdentifier(String.format("ic_shortcut_%1s", shortcut.iconName.toLowerCase(Locale.ROOT)), "drawable", Activity.instance.getPackageName());
            builder.setIcon(Icon.createWithResource(context, id));
            list.add(builder.build());
        }
        // Replaces the whole dynamic set, so shortcuts left out of the array are removed and an
        // empty array clears them all.
        context.getSystemService(ShortcutManager.class).setDynamicShortcuts(list);
    }
}
