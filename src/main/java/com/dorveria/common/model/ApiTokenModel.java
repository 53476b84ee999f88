package com.dorveria.common.model;

/**
 * Everything UploadSyncTask sends for one file: the form fields, the bearer token and the server
 * address (tempServer), with the sizes that FileUploadHelper.startUpload checks.
 */
public class ApiTokenModel {
    public String uploadId;
    public String filePath;
    public int fileCount;
    public String mimeType;
    public String messageText;
    public String fileDescription;
    public String tokenBearerId;
    public boolean isTemp;
    public String tempServer;
    public long fileSize;
    public long maxSize;
    public String token;
    public String roletype;

    public ApiTokenModel(
            String uploadId, String filePath, int fileCount, String mimeType,
            String messageText, String fileDescription, String tokenBearerId,
            boolean isTemp, String tempServer) {
        this.uploadId = uploadId;
        this.filePath = filePath;
        this.fileCount = fileCount;
        this.mimeType = mimeType;
        this.messageText = messageText;
        this.fileDescription = fileDescription;
        this.tokenBearerId = tokenBearerId;
        this.isTemp = isTemp;
        this.tempServer = tempServer;
    }
}
