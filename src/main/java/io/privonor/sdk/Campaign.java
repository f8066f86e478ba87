/*
 * A mutable bean for one campaign row. CampaignDatabase fills it from the campaigns table and
 * writes it back, storing installed as 0 or 1 and installedAt as a long.
 */
package io.privonor.sdk;

/** A campaign app and its install state. */
public class Campaign {
    private String packageName;
    private String title;
    private boolean installed;
    /**
     * Stays 0 until set, and 0 is what gets stored when it is never set.
     */
    private long installedAt;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public long getInstalledAt() {
        return installedAt;
    }

    public void setInstalledAt(long installedAt) {
        this.installedAt = installedAt;
    }
}
