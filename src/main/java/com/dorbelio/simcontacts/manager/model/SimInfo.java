package com.dorbelio.simcontacts.manager.model;

/**
 * One active subscription. carrierName, countryIso and roaming are taken but nothing reads them;
 * getSlot returns the sixth value handed in.
 */
public class SimInfo {
    private final String displayName;
    private final String iccId;
    private final int slot;

    public SimInfo(String carrierName, String countryIso, int roaming, String displayName, String iccId, int color) {
        this.displayName = displayName;
        this.iccId = iccId;
        this.slot = color;
    }

    public String getIccId() {
        return iccId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getSlot() {
        return slot;
    }
}
