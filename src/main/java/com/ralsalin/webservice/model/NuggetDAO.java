/*
 * Holds one nugget as exchanged with the web service, and NuggetParser fills the annotated fields
 * from each JSON object. Callers set isFav, isDirty and collectionID, and JSON keys with those
 * exact names also set them, because the plain Gson used there ignores @Expose. Accessors store
 * values unchecked, and missing keys leave 0, false or null.
 */
package com.ralsalin.webservice.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class NuggetDAO implements Serializable {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("text")
    private String text;

    @Expose
    @SerializedName("shortText")
    private String shortText;

    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;

    @Expose
    @SerializedName("modifiedDate")
    private long modifiedDate;

    @Expose
    @SerializedName("visibility")
    private int visibility;

    /**
     * Gson builds this as a full CollectionDAO from the nested object, following that class's
     * field rules. It is null when the key is absent, and nothing here keeps it in step with
     * collectionID.
     */
    @Expose
    @SerializedName("nuggetCollection")
    private CollectionDAO nuggetCollection;

    /**
     * The Java field is named sequence but reads the JSON key "sequenceNumber", while getSequence
     * and setSequence use the Java name.
     */
    @Expose
    @SerializedName("sequenceNumber")
    private int sequence;

    private boolean isFav;

    private boolean isDirty;

    private int collectionID;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getShortText() {
        return shortText;
    }

    public void setShortText(String shortText) {
        this.shortText = shortText;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public CollectionDAO getNuggetCollection() {
        return nuggetCollection;
    }

    public void setNuggetCollection(CollectionDAO nuggetCollection) {
        this.nuggetCollection = nuggetCollection;
    }

    public boolean isFav() {
        return isFav;
    }

    public void setFav(boolean fav) {
        isFav = fav;
    }

    public boolean isDirty() {
        return isDirty;
    }

    public void setDirty(boolean dirty) {
        isDirty = dirty;
    }

    public int getCollectionID() {
        return collectionID;
    }

    public void setCollectionID(int collectionID) {
        this.collectionID = collectionID;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
