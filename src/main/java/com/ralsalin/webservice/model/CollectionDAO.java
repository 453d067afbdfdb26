/*
 * Holds one book collection as exchanged with the web service. Gson fills the annotated fields
 * from a JSON object (see CollectionParser), and the other fields carry client-side state. Each
 * field has a plain getter and setter with no checks, so any value is stored as given, including
 * null strings, negative counts or a null authors array. A key missing from the JSON leaves its
 * field at the Java default: 0, false or null.
 */
package com.ralsalin.webservice.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implementing Serializable lets an instance pass through Java serialization, and every field
 * takes part, the client-only ones included, since none is transient.
 */
public class CollectionDAO implements Serializable {
    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("title")
    private String title;

    /**
     * Gson builds each element from the nested objects of the "authors" array. A missing key
     * leaves this null rather than an empty array, so callers that iterate it must check first.
     */
    @Expose
    @SerializedName("authors")
    private AuthorDAO[] authors;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("releaseYear")
    private int releaseYear;

    @Expose
    @SerializedName("isbn")
    private String isbn;

    @Expose
    @SerializedName("imageUrl")
    private String imageUrl;

    @Expose
    @SerializedName("amazonLink")
    private String amazonLink;

    @Expose
    @SerializedName("audibleLink")
    private String audibleLink;

    /**
     * Held as a long, so a numeric value beyond the int range from the JSON still parses.
     */
    @Expose
    @SerializedName("modifiedDate")
    private long modifiedDate;

    @Expose
    @SerializedName("bookURL")
    private String bookURL;

    @Expose
    @SerializedName("shareSecretCode")
    private String shareSecretCode;

    /**
     * The three counts are read independently, and nothing here sums them or checks them against
     * each other.
     */
    @Expose
    @SerializedName("anonymousNuggetsCount")
    private int anonymousNuggetsCount;

    @Expose
    @SerializedName("registeredNuggetsCount")
    private int registeredNuggetsCount;

    @Expose
    @SerializedName("secretNuggetsCount")
    private int secretNuggetsCount;

    @Expose
    @SerializedName("userCollectionStatus")
    private int userCollectionStatus;

    @Expose
    @SerializedName("sequenceNumber")
    private int sequenceNumber;

    @Expose
    @SerializedName("recommended")
    private boolean recommended;

    @Expose
    @SerializedName("featured")
    private boolean featured;

    private boolean needUpdate;

    private boolean isFav;
    private boolean isSharedForSecret;

    private int currentNuggetID;


    /**
     * Returns the value of the JSON "id" key, or 0 when that key was absent.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AuthorDAO[] getAuthors() {
        return authors;
    }

    public void setAuthors(AuthorDAO[] authors) {
        this.authors = authors;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getReleaseYear() {
        return releaseYear;
    }

    public void setReleaseYear(int releaseYear) {
        this.releaseYear = releaseYear;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAmazonLink() {
        return amazonLink;
    }

    public void setAmazonLink(String amazonLink) {
        this.amazonLink = amazonLink;
    }

    public String getAudibleLink() {
        return audibleLink;
    }

    public void setAudibleLink(String audibleLink) {
        this.audibleLink = audibleLink;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getBookURL() {
        return bookURL;
    }

    public void setBookURL(String bookURL) {
        this.bookURL = bookURL;
    }

    public String getShareSecretCode() {
        return shareSecretCode;
    }

    public void setShareSecretCode(String shareSecretCode) {
        this.shareSecretCode = shareSecretCode;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public boolean isFav() {
        return isFav;
    }

    /**
     * The accessor names drop the field's is prefix, so the bean property is fav while the field,
     * and any JSON key Gson would match, is isFav.
     */
    public void setFav(boolean fav) {
        isFav = fav;
    }

    public boolean isSharedForSecret() {
        return isSharedForSecret;
    }

    public void setSharedForSecret(boolean sharedForSecret) {
        isSharedForSecret = sharedForSecret;
    }

    public int getCurrentNuggetID() {
        return currentNuggetID;
    }

    public void setCurrentNuggetID(int currentNuggetID) {
        this.currentNuggetID = currentNuggetID;
    }

    public int getAnonymousNuggetsCount() {
        return anonymousNuggetsCount;
    }

    public void setAnonymousNuggetsCount(int anonymousNuggetsCount) {
        this.anonymousNuggetsCount = anonymousNuggetsCount;
    }

    public int getRegisteredNuggetsCount() {
        return registeredNuggetsCount;
    }

    public void setRegisteredNuggetsCount(int registeredNuggetsCount) {
        this.registeredNuggetsCount = registeredNuggetsCount;
    }

    public int getSecretNuggetsCount() {
        return secretNuggetsCount;
    }

    public void setSecretNuggetsCount(int secretNuggetsCount) {
        this.secretNuggetsCount = secretNuggetsCount;
    }

    public int getUserCollectionStatus() {
        return userCollectionStatus;
    }

    public void setUserCollectionStatus(int userCollectionStatus) {
        this.userCollectionStatus = userCollectionStatus;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public boolean getRecommended() {
        return recommended;
    }

    public void setRecommended(boolean recommended) {
        this.recommended = recommended;
    }

    public boolean getFeatured() {
        return featured;
    }

    public void setFeatured(boolean featured) {
        this.featured = featured;
    }
}
