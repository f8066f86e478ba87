/*
 * Stores campaign data in a SQLite file through a shared instance whose helper is created on first
 * use from the application context. Every read or write opens the writable database and works
 * directly on three tables. campaigns is keyed by package, reward_levels by package and level, and
 * last_reward_levels by package. Saves replace on conflict, so writing an existing key overwrites
 * the whole row.
 */
package io.privonor.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/** The sdk's SQLite store of campaigns, their reward levels and the last reward level of each. */
public class CampaignDatabase {
    /**
     * The shared instance, so every caller that uses it reaches the same lazily created helper.
     */
    public static final CampaignDatabase instance = new CampaignDatabase();

    private Helper helper;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Schema version 1. onCreate builds all three tables when the file is first made.
            super(context, "privonor-campaigns.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // installed is stored as INTEGER 0 or 1, because SQLite has no boolean type.
            db.execSQL("CREATE TABLE campaigns (package_name TEXT PRIMARY KEY, title TEXT, installed INTEGER, installed_at INTEGER)");
            db.execSQL("CREATE TABLE reward_levels (package_name TEXT, level INTEGER, seconds INTEGER, coins INTEGER, currency TEXT,"
                    + " PRIMARY KEY (package_name, level))");
            db.execSQL("CREATE TABLE last_reward_levels (package_name TEXT PRIMARY KEY, level INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized so that two threads arriving first can't create two helpers. The application
     * context is kept so that the shared instance holds no activity.
     */
    private synchronized SQLiteDatabase db(Context context) {
        if (helper == null) {
            helper = new Helper(context.getApplicationContext());
        }
        // Opening can create the file and run onCreate, which is disk work done on the calling
        // thread.
        return helper.getWritableDatabase();
    }

    /** The stored campaign of the package, or null. */
    public Campaign findCampaign(Context context, String packageName) {
        // try-with-resources closes the cursor on both return paths.
        try (Cursor cursor = db(context).rawQuery(
                "SELECT title, installed, installed_at FROM campaigns WHERE package_name = ?", new String[]{packageName})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Campaign campaign = new Campaign();
            campaign.setPackageName(packageName);
            campaign.setTitle(cursor.getString(0));
            // Any non-zero value reads as installed, which matches the 1 that saveCampaigns
            // writes.
            campaign.setInstalled(cursor.getInt(1) != 0);
            campaign.setInstalledAt(cursor.getLong(2));
            return campaign;
        }
    }

    /** Inserts or replaces each campaign by its package. */
    public void saveCampaigns(Context context, List<Campaign> campaigns) {
        SQLiteDatabase db = db(context);
        for (Campaign campaign : campaigns) {
            ContentValues values = new ContentValues();
            values.put("package_name", campaign.getPackageName());
            values.put("title", campaign.getTitle());
            values.put("installed", campaign.isInstalled() ? 1 : 0);
            values.put("installed_at", campaign.getInstalledAt());
            // CONFLICT_REPLACE removes the row with the same package and inserts the new one, so
            // every column is replaced, including a title saved as null.
            db.insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** Inserts or replaces each reward level by its package and level. */
    public void saveRewardLevels(Context context, List<RewardLevel> rewardLevels) {
        SQLiteDatabase db = db(context);
        for (RewardLevel level : rewardLevels) {
            ContentValues values = new ContentValues();
            values.put("package_name", level.getPackageName());
            values.put("level", level.getLevel());
            values.put("seconds", level.getSeconds());
            values.put("coins", level.getCoins());
            values.put("currency", level.getCurrency());
            // The key is package plus level, so saving level 2 of a package again replaces only
            // that level's row.
            db.insertWithOnConflict("reward_levels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Keeps one level per package. A second call for the same package replaces the first, so
     * saving 3 and then 1 leaves 1.
     */
    public void setLastRewardLevel(Context context, String packageName, int level) {
        ContentValues values = new ContentValues();
        values.put("package_name", packageName);
        values.put("level", level);
        db(context).insertWithOnConflict("last_reward_levels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
