/*
 * Carries one space together with one content item as a flat set of mostly text fields, so space
 * data (name, UUID, size, label, owner, permission) and content data (name, version, rating,
 * timestamps) travel in a single object. Most accessors only assign or return. The two timestamp
 * getters are different: they strip line breaks and store the cleaned value back. toString gives a
 * one-line dump that covers the identifiers, space basics and content fields but leaves out the
 * ownership, sharing and type fields.
 */
package com.CalviTia.Entities;

public class SpaceContentDTO {
    /**
     * Identifiers are all strings, and userId, spaceId, contentId and parentSpaceId are stored as
     * given with no format check.
     */
    private String userId;
    private String spaceId;
    private String contentId;
    private String spaceName;
    private String parentSpaceId;
    private String contentName;
    private String description;
    private String imageURL;
    private String keyWords;
    private String applicationType;
    /**
     * This field name appears the same way in its getter, its setter and the toString label, so
     * renaming it means changing all three together.
     */
    private String oreStringaion;
    private String currentVersion;
    private String fullscreen;
    /**
     * Width and height are text, so a caller needing numbers must parse them itself; nothing here
     * checks that they parse.
     */
    private String width;
    private String height;
    /**
     * entryPoString keeps this exact spelling in its accessor pair and in the toString label.
     */
    private String entryPoString;
    private String category;
    /**
     * forceDownload is a string flag, not a boolean, so its meaning rests on whatever text the
     * producer puts in.
     */
    private String forceDownload;
    /**
     * Price, rating and number of rates are kept as text with no numeric checks or defaults beyond
     * null.
     */
    private String price;
    private String rating;
    private String noOfRates;
    private String animation;
    private String contentStatus;
    private String spaceUUID;
    private String spaceSize;
    /**
     * Both timestamps are read through getters that remove line breaks; unlike
     * Space.getSpaceTimeStamp, these getters do not trim spaces.
     */
    private String spaceTimeStamp;
    private String contentTimeStamp;
    private String contentOwner;
    private String contentPermission;
    private String spacePermission;
    /**
     * The primitive booleans and spaceType default to false and 0 when never set, while every
     * String field here defaults to null.
     */
    private boolean isFavorite;
    private String spaceLabel;
    private String spaceOwner;
    private String spaceOwnerUsername;
    private boolean isShared;
    private String objective;
    /**
     * fileSize, spaceType and spaceContentID are not part of the toString output, so they won't
     * show in any log line built from it.
     */
    private String fileSize;
    private int spaceType;
    /**
     * A further identifier stored independently of spaceId and contentId; nothing here derives it
     * from them or keeps them in step.
     */
    private String spaceContentID;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public void setSpaceId(String spaceId) {
        this.spaceId = spaceId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getSpaceName() {
        return spaceName;
    }

    public void setSpaceName(String spaceName) {
        this.spaceName = spaceName;
    }

    public String getParentSpaceId() {
        return parentSpaceId;
    }

    public void setParentSpaceId(String parentSpaceId) {
        this.parentSpaceId = parentSpaceId;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getKeyWords() {
        return keyWords;
    }

    public void setKeyWords(String keyWords) {
        this.keyWords = keyWords;
    }

    public String getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(String applicationType) {
        this.applicationType = applicationType;
    }

    public String getOreStringaion() {
        return oreStringaion;
    }

    public void setOreStringaion(String oreStringaion) {
        this.oreStringaion = oreStringaion;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(String fullscreen) {
        this.fullscreen = fullscreen;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getEntryPoString() {
        return entryPoString;
    }

    public void setEntryPoString(String entryPoString) {
        this.entryPoString = entryPoString;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getForceDownload() {
        return forceDownload;
    }

    public void setForceDownload(String forceDownload) {
        this.forceDownload = forceDownload;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getNoOfRates() {
        return noOfRates;
    }

    public void setNoOfRates(String noOfRates) {
        this.noOfRates = noOfRates;
    }

    public String getAnimation() {
        return animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public String getContentStatus() {
        return contentStatus;
    }

    public void setContentStatus(String contentStatus) {
        this.contentStatus = contentStatus;
    }

    public String getSpaceUUID() {
        return spaceUUID;
    }

    public void setSpaceUUID(String spaceUUID) {
        this.spaceUUID = spaceUUID;
    }

    public String getSpaceSize() {
        return spaceSize;
    }

    public void setSpaceSize(String spaceSize) {
        this.spaceSize = spaceSize;
    }

    @Override
    public String toString() {

        // Builds the log line from the fields directly, so the timestamps appear as stored and may
        // contain line breaks if their getters have not run. Permission, favorite, label, owner,
        // shared, objective, fileSize, spaceType and spaceContentID are not included, and null
        // fields print as "null".
        String dto = "userId:" + userId + ", spaceId: " + spaceId + ", contentId: "
                + contentId + ", spaceName:" + spaceName + "," + "spaceTimeStamp: "
                + spaceTimeStamp + ", spaceUUID: " + spaceUUID + ", spaceSize: " + spaceSize + ", parentSpaceId: " + parentSpaceId
                + ", contentName:" + contentName + "," + "description: "
                + description + ", imageURL: " + imageURL + ", keyWords: "
                + keyWords + ", applicationType: " + applicationType + ", oreStringaion:" + oreStringaion + ","
                + "currentVersion: " + currentVersion + ", fullscreen: "
                + fullscreen + ", width: " + width + ","
                + "height: " + height + ", entryPoString: " + entryPoString + ", category: " + category
                + ", forceDownload: " + forceDownload + ", price:" + price + "," + "rating: "
                + rating + ", noOfRates: " + noOfRates + ", animation: " + animation
                + ", contentStatus: " + contentStatus + ", contentTimeStamp: " + contentTimeStamp + ", contentOwner: " + contentOwner;

        return dto;
    }

    public String getSpaceTimeStamp() {
        // Removes every carriage return and line feed and saves the result in the field, so the
        // next call finds nothing to strip and returns the same text; leading and trailing spaces
        // are kept. Example: "42\r\n" is stored and returned as "42". The field must be set first,
        // since a null value throws NullPointerException on contains.
        if (spaceTimeStamp.contains("\r") || spaceTimeStamp.contains("\n")) {
            spaceTimeStamp = spaceTimeStamp.replaceAll("(\\r|\\n)", "");
        }
        return spaceTimeStamp;
    }

    public void setSpaceTimeStamp(String spaceTimeStamp) {
        this.spaceTimeStamp = spaceTimeStamp;
    }

    public String getContentTimeStamp() {
        // Applies the same cleanup to the content timestamp: line breaks are removed and written
        // back, spaces stay, and a null field throws NullPointerException.
        if (contentTimeStamp.contains("\r") || contentTimeStamp.contains("\n")) {
            contentTimeStamp = contentTimeStamp.replaceAll("(\\r|\\n)", "");
        }
        return contentTimeStamp;
    }

    public void setContentTimeStamp(String contentTimeStamp) {
        this.contentTimeStamp = contentTimeStamp;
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

    public String getSpacePermission() {
        return spacePermission;
    }

    public void setSpacePermission(String spacePermission) {
        this.spacePermission = spacePermission;
    }

    /**
     * isFavorite and isShared are plain flags whose setters assign without side effects or checks
     * against the other fields.
     */
    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite;
    }

    public String getSpaceLabel() {
        return spaceLabel;
    }

    public void setSpaceLabel(String spaceLabel) {
        this.spaceLabel = spaceLabel;
    }

    public String getSpaceOwner() {
        return spaceOwner;
    }

    public void setSpaceOwner(String spaceOwner) {
        this.spaceOwner = spaceOwner;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean isShared) {
        this.isShared = isShared;
    }

    public String getSpaceOwnerUsername() {
        return spaceOwnerUsername;
    }

    public void setSpaceOwnerUsername(String spaceOwnerUsername) {
        this.spaceOwnerUsername = spaceOwnerUsername;
    }

    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public int getSpaceType() {
        return spaceType;
    }

    public void setSpaceType(int spaceType) {
        this.spaceType = spaceType;
    }

    public String getSpaceContentID() {
        return spaceContentID;
    }

    public void setSpaceContentID(String spaceContentID) {
        this.spaceContentID = spaceContentID;
    }
}
