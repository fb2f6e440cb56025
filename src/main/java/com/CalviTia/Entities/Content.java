/*
 * Holds one content item's metadata, mostly as strings, plus a few flags, and offers two
 * comparators for ordering lists. The no-argument constructor fills number-like fields with string
 * defaults such as "0" and "1". The long constructor copies every argument and always starts the
 * item in NORMAL_MODE, unchecked. getName trims on read. getContentTimeStamp strips line breaks
 * and turns an empty value into "0", writing the result back to the field; this lets Long.valueOf
 * in the newest-first comparator parse a blank stamp. The other getters and setters store and
 * return values unchanged.
 */
package com.CalviTia.Entities;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Content {

    static final Logger LOG = LoggerFactory.getLogger(Content.class);

    /**
     * Public and not final, so an assignment anywhere changes the default label for every reader.
     */
    public static String DEFAULT_LABEL = "General";


    public static final String TYPE_PDF       = "pdf";
    public static final String TYPE_IMAGE     = "image";
    public static final String TYPE_VIDEO     = "video";
    public static final String TYPE_QUIZ      = "quiz";
    public static final String TYPE_HTML      = "html";
    public static final String TYPE_AUDIO      = "audio";
    public static final String TYPE_ASSIGNMENT = "assignment";

    /**
     * Values for contentMode. Both constructors start at NORMAL_MODE, and setContentMode accepts
     * any int because nothing checks the range.
     */
    public static final int NORMAL_MODE      = 0;
    public static final int EDIT_MODE        = 1;



    // comparator for sorting contents
    public static Comparator<Content> contentComparator = new Comparator<Content>() {
        public int compare(Content content1, Content content2) {

            // Sorts newest first by comparing content2's stamp against content1's, so stamps "200"
            // and "150" put the "200" item ahead. Each stamp is parsed with Long.valueOf, so a
            // non-numeric stamp throws NumberFormatException. Blank stamps are read as "0" through
            // getContentTimeStamp.
            return Long.valueOf(content2.getContentTimeStamp()).compareTo(
                    Long.valueOf(content1.getContentTimeStamp()));
        }
    };

    /**
     * Orders by name ignoring case, using lowercased copies, so "apple" sorts before "Banana".
     * Names come trimmed from getName, and a null name throws NullPointerException at toLowerCase.
     */
    public static Comparator<Content> alphabeticContentComparator = new Comparator<Content>() {
        public int compare(Content content1, Content content2) {

            return content1.getName().toLowerCase().compareTo(content2.getName().toLowerCase());
        }
    };

    public void setServerContentID(String serverContentID) {
        this.serverContentID = serverContentID;
    }

    private int localContentId;
    private String serverContentID;
    private String name;

    private String description;
    private String imageURL;
    private String keyWords;
    private String applicationType;
    private String currentVersion;
    private String oreStringaion;
    private String fullscreen;
    private String width;
    private String height;
    private String entryPoString;
    private String category;
    private String forceDownload;
    private String price;
    private String rating;
    private String noOfRates;
    private String animation;
    private String contentStatus;
    private String contentTimeStamp;
    private String contentOwner;
    private String contentPermission;
    private String isNewContent;
    private String contentLabel;
    private boolean isFavorite=false;
    private String lastChunckUploaded;
    private String filePath;
    private int contentMode;
    private boolean ischecked=false;
    private String fileSize;
    private String contentOwnerUserName;
    private String spaceContentID;


    /**
     * Builds a blank item. Text fields are empty strings. Version, fullscreen, category,
     * forceDownload, animation and contentStatus start at "1". Width, height, price, rating,
     * noOfRates and fileSize start at "0". serverContentID, contentPermission and isNewContent are
     * never assigned here, so they stay null.
     */
    public Content()// Uset to create an empty content
    {
        localContentId = 0;
        name = "";
        description = "";
        imageURL = "";
        keyWords = "";
        applicationType = "";
        currentVersion = "1";
        oreStringaion = "";
        fullscreen = "1";
        width = "0";
        height = "0";
        entryPoString = "";
        category = "1";
        forceDownload = "1";
        price = "0";
        rating = "0";
        noOfRates = "0";
        animation = "1";
        contentStatus = "1";
        // An empty stamp is later reported as "0" by getContentTimeStamp.
        contentTimeStamp = "";
        contentOwner = "";
        setContentLabel("");
        setFavorite(false);
        setLastChunckUploaded("");
        contentMode=NORMAL_MODE;
        setIschecked(false);
        setFilePath("");
        fileSize="0";
        contentOwnerUserName="";
        spaceContentID="";

    }

    /**
     * Copies each argument as given, with no checks. The contentID argument goes to
     * serverContentID and spaceContentId goes to spaceContentID. CurrentVersion comes before
     * applicationType in the parameter list, the reverse of the field order, so callers must match
     * positions carefully. contentMode and ischecked are not taken from the caller: every item
     * built here starts in NORMAL_MODE and unchecked.
     */
    public Content(int localContentId,
                   String name,
                   String description,
                   String imageURL,
                   String keyWords,
                   String CurrentVersion,
                   String applicationType,
                   String oreStringaion,
                   String fullscreen,
                   String width,
                   String height,
                   String entryPoString,
                   String category,
                   String forceDownload,
                   String price,
                   String rating,
                   String noOfRates,
                   String animation,
                   String contentStatus,
                   String contentID,
                   String contentTimeStamp,
                   String contentOwner,
                   String contentPermission,
                   String isNewContent,
                   String contentLabel,
                   boolean isFavorite,
                   String lastChunckUploaded,
                   String filePath,
                   String fileSize,
                   String contentOwnerUserName,
                   String spaceContentId)


    {
        this.localContentId = localContentId;
        this.serverContentID = contentID;
        this.name = name;
        this.description = description;
        this.imageURL = imageURL;
        this.keyWords = keyWords;
        this.applicationType = applicationType;
        currentVersion = CurrentVersion;
        this.oreStringaion = oreStringaion;
        this.fullscreen = fullscreen;
        this.width = width;
        this.height = height;
        this.entryPoString = entryPoString;
        this.category = category;
        this.forceDownload = forceDownload;
        this.price = price;
        this.rating = rating;
        this.noOfRates = noOfRates;
        this.animation = animation;
        this.contentStatus = contentStatus;
        this.contentTimeStamp = contentTimeStamp;
        this.contentOwner = contentOwner;
        this.contentPermission=contentPermission;
        this.isNewContent=isNewContent;
        setContentLabel(contentLabel);
        setFavorite(isFavorite);
        setLastChunckUploaded(lastChunckUploaded);
        contentMode=NORMAL_MODE;
        setIschecked(false);
        setFilePath(filePath);
        this.fileSize=fileSize;
        this.contentOwnerUserName=contentOwnerUserName;
        this.spaceContentID=spaceContentId;

    }

    /**
     * Returns the name without leading or trailing whitespace and leaves the stored field
     * untouched. A null name is returned as null.
     */
    public String getName() {
        return name != null ? name.trim() : name;
    }

    public String getDescription() {
        return description;
    }

    public String getImageURL() {
        return imageURL;
    }

    public String getKeyWords() {
        return keyWords;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public String getOreStringaion() {
        return oreStringaion;
    }

    public String getFullscreen() {
        return fullscreen;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getEntryPoString() {
        return entryPoString;
    }

    public String getCategory() {
        return category;
    }

    public String getForceDownload() {
        return forceDownload;
    }

    public String getPrice() {
        return price;
    }

    public String getRating() {
        return rating;
    }

    /**
     * Reads the noOfRates field, which is also written by setNoOfRating.
     */
    public String getNoOfRating() {
        return noOfRates;
    }

    public String getAnimation() {
        return animation;
    }

    public void setName(String name) {
        this.name = name;

    }

    public void setDescription(String desc) {
        description = desc;
    }

    /**
     * Writes applicationType, the same field that getApplicationType returns.
     */
    public void setAppType(String appType) {
        applicationType = appType;
    }

    public void setImageURL(String imgurl) {
        imageURL = imgurl;
    }

    public void setOreStringaion(String orientation) {
        oreStringaion = orientation;
    }

    public void setFullscreen(String Fullscreen) {
        fullscreen = Fullscreen;
    }

    public void setKeyWords(String KeyWords) {
        keyWords = KeyWords;
    }

    public void setWidth(String Width) {
        width = Width;
    }

    public void setCurrentVersion(String CurrentVersion) {
        currentVersion = CurrentVersion;
    }

    public void setHeight(String Height) {
        height = Height;
    }

    public void setEntryPoString(String EntryPoString) {
        entryPoString = EntryPoString;
    }

    public void setCategory(String Category) {
        category = Category;
    }

    public void setForceDownload(String ForceDownload) {
        forceDownload = ForceDownload;
    }

    public void setPrice(String Price) {
        price = Price;
    }

    public void setRating(String Rating) {
        rating = Rating;
    }

    public void setNoOfRating(String NoOfRating) {
        noOfRates = NoOfRating;
    }

    public void setAnimation(String Animation) {
        animation = Animation;
    }

    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }


    /**
     * Normalises the stamp on read and stores the cleaned value back into the field. Every
     * carriage return and line feed is removed, so "123\r\n" becomes "123", and an empty stamp
     * becomes "0". A null stamp, which the setter allows, throws NullPointerException.
     */
    public String getContentTimeStamp() {

        if (contentTimeStamp.contains("\r") || contentTimeStamp.contains("\n")) {

            // replaceAll removes every occurrence anywhere in the string, not just a trailing one.
            contentTimeStamp = contentTimeStamp.replaceAll("(\\r|\\n)", "");
        }

        if (contentTimeStamp.isEmpty()) {
            contentTimeStamp = "0";
        }
        return contentTimeStamp;
    }

    /**
     * Stores the value as given; cleanup happens only when the getter runs.
     */
    public void setContentTimeStamp(String contentTimeStamp) {

        this.contentTimeStamp = contentTimeStamp;
    }

    public int getLocalContentId() {
        return localContentId;
    }

    public void setLocalContentId(int localContentId) {
        this.localContentId = localContentId;
    }

    public String getServerContentID() {
        return serverContentID;
    }

    public String getContentOwner() {
        return contentOwner;
    }

    public void setContentOwner(String contentOwner) {
        this.contentOwner = contentOwner;
    }

    public String getContentPermission() {
        return contentPermission;
    }

    public void setContentPermission(String contentPermission) {
        this.contentPermission = contentPermission;
    }

    public String getIsNewContent() {
        return isNewContent;
    }

    public void setIsNewContent(String isNewContent) {
        this.isNewContent = isNewContent;
    }

    @Override
    public String toString() {
        // Shows the raw, untrimmed name after the "content: " prefix.
        return new StringBuilder("content: ").append(this.name).toString();
    }

    public String getContentLabel() {
        return contentLabel;
    }

    public void setContentLabel(String contentLabel) {
        this.contentLabel = contentLabel;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public String getLastChunckUploaded() {
        return lastChunckUploaded;
    }

    public void setLastChunckUploaded(String lastChunckUploaded) {
        this.lastChunckUploaded = lastChunckUploaded;
    }

    public int getContentMode() {
        return contentMode;
    }

    public void setContentMode(int contentMode) {
        this.contentMode = contentMode;
    }

    public boolean isIschecked() {
        return ischecked;
    }

    public void setIschecked(boolean ischecked) {
        this.ischecked = ischecked;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getContentOwnerUserName() {
        return contentOwnerUserName;
    }

    public void setContentOwnerUserName(String contentOwnerUserName) {
        this.contentOwnerUserName = contentOwnerUserName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getSpaceContentID() {
        return spaceContentID;
    }

    public void setSpaceContentID(String spaceContentID) {
        this.spaceContentID = spaceContentID;
    }
}
