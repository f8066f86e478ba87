/*
 * Turns a JSON response listing preinstalled apps and their reward configurations into stored
 * campaigns and reward levels. Each package key under "Apps" is matched to an existing campaign or
 * given a new one, marked installed, and collected only when "RewardConfigs" has an array for that
 * package. Reward levels are built from that array, and the highest level is recorded per package.
 * The collected campaigns and reward levels are saved only after the whole response has been read.
 */
package io.privonor.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class PreInstalledAppsResponse extends JsonResponseHandler {

    /**
     * Context passed to every CampaignDatabase call, kept apart from the context given to the
     * superclass.
     */
    final Context appContext;

    PreInstalledAppsResponse(TimeUtils.ResponseListener listener, Context context, Context appContext) {
        super(context);
        this.appContext = appContext;
    }

    @Override
    public void onResponse(JSONObject response) {
        final Set<String> oldAppPackages = new HashSet<>();
        try {
            JSONObject apps = response.optJSONObject("Apps");
            JSONObject rewards = response.optJSONObject("RewardConfigs");
            // Both objects are required; if either is missing, nothing is read or saved.
            if (apps != null && rewards != null) {
                ArrayList<Campaign> appsForCampaigns = new ArrayList<>();
                ArrayList<RewardLevel> rewardLevels = new ArrayList<>();
                Iterator<String> iterator = apps.keys();
                while (iterator.hasNext()) {
                    String packageName = iterator.next();
                    JSONObject app = apps.getJSONObject(packageName);
                    Campaign campaign = CampaignDatabase.instance.findCampaign(appContext, packageName);
                    // No stored campaign for this package, so a fresh one is built and filled from
                    // the response.
                    if (campaign == null) {
                        campaign = new Campaign();
                        oldAppPackages.add(packageName);
                    }

                    campaign.setPackageName(packageName);
                    campaign.setTitle(app.getString("AppTitle"));
                    campaign.setInstalled(true);
                    campaign.setInstalledAt(TimeUtils.parseDate(app.getString("InstalledAt")).getTime());

                    JSONArray appRewards = rewards.optJSONArray(packageName);
                    if (appRewards != null) {
                        // Starts below any real level so the first entry always replaces it; for
                        // levels 1, 3, 2 the result is 3.
                        int lastRewardLevel = -1;
                        for (int i = 0; i < appRewards.length(); i++) {
                            JSONObject rewardJson = appRewards.optJSONObject(i);
                            RewardLevel rewardLevel = new RewardLevel();
                            rewardLevel.setPackageName(packageName);
                            rewardLevel.setLevel(rewardJson.optInt("Level"));
                            rewardLevel.setSeconds(rewardJson.optLong("Seconds"));
                            rewardLevel.setCoins(rewardJson.optLong("Coins"));
                            rewardLevel.setCurrency(rewardJson.optString("Currency"));

                            if (rewardLevel.getLevel() > lastRewardLevel) {
                                lastRewardLevel = rewardLevel.getLevel();
                            }

                            rewardLevels.add(rewardLevel);
                        }
                        // An empty reward array leaves -1, so no last level is stored, but the
                        // campaign is still saved.
                        if (lastRewardLevel > -1) {
                            CampaignDatabase.instance.setLastRewardLevel(appContext, packageName, lastRewardLevel);
                        }
                        appsForCampaigns.add(campaign);
                    }
                }
                // Saving happens after the loop, so any exception thrown earlier, such as a
                // missing "AppTitle", leaves both lists unsaved.
                CampaignDatabase.instance.saveCampaigns(appContext, appsForCampaigns);
                CampaignDatabase.instance.saveRewardLevels(appContext, rewardLevels);
            }
        } catch (Exception e) {
            // Failures while storing preinstalled campaigns are ignored.
        }
    }
}
