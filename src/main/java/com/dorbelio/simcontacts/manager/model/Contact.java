/*
 * Holds one contact's values. id, colour and photo URI are final, so only the two setters can
 * change an existing instance.
 */
package com.dorbelio.simcontacts.manager.model;

/**
 * One contact row. Name and number change in place after an edit.
 */
public class Contact {
    private final String id;
    private String name;
    private String number;
    private final int color;
    private final String photoUri;

    /**
     * photoUri is kept as given; ContactUtils.loadBitmapFromUri returns null when it can't be
     * read.
     */
    public Contact(String id, String name, String number, int color, String photoUri) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.color = color;
        this.photoUri = photoUri;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * There is no check here: null or empty values are stored as given.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getColor() {
        return color;
    }

    public String getPhotoUri() {
        return photoUri;
    }
}
