/*
 * Mutable holder of one reward level of a campaign: the package it belongs to, its level number,
 * the seconds of use needed, the coins paid and their currency. The setters store any value
 * unchecked, and an unset field stays null or zero.
 */
package io.privonor.sdk;

/** One reward level of a campaign: the coins paid after so many seconds of use. */
public class RewardLevel {
    private String packageName;
    private int level;
    private long seconds;
    private long coins;
    private String currency;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public long getSeconds() {
        return seconds;
    }

    public void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    public long getCoins() {
        return coins;
    }

    public void setCoins(long coins) {
        this.coins = coins;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
