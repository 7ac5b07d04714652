/*
 * Holds one call-log row as final fields set once in the constructor and read through getters, so
 * an instance never changes after it is built.
 */
package com.dorbelio.simcontacts.manager.model;

/**
 * One call-log row. id, duration and simSlot are taken but nothing reads them.
 */
public class CallLogEntry {
    private final String callType;
    /**
     * The time is kept as a String, not a long, so callers that compare or format it must parse it
     * first.
     */
    private final String timeMillis;
    private final String simName;
    private final String contactName;
    private final String number;
    private final int color;
    /**
     * dateKey arrives ready-made; no grouping by day is worked out here.
     */
    private final String dateKey;
    private final String contactId;
    private final String photoUri;

    /**
     * The arguments are positional and many share the type String, so swapping two of them still
     * compiles; callers must keep the order exactly.
     */
    public CallLogEntry(String id, String callType, String duration, String timeMillis, String simName, int simSlot,
                        String contactName, String number, int color, String dateKey, String contactId, String photoUri) {
        this.callType = callType;
        this.timeMillis = timeMillis;
        this.simName = simName;
        this.contactName = contactName;
        this.number = number;
        this.color = color;
        this.dateKey = dateKey;
        this.contactId = contactId;
        this.photoUri = photoUri;
    }

    public String getCallType() {
        return callType;
    }

    public String getTimeMillis() {
        return timeMillis;
    }

    public String getSimName() {
        return simName;
    }

    public String getContactName() {
        return contactName;
    }

    public String getNumber() {
        return number;
    }

    public int getColor() {
        return color;
    }

    public String getDateKey() {
        return dateKey;
    }

    public String getContactId() {
        return contactId;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
