/*
 * Mutable description of one download plus an optional row update. Equality uses the directory,
 * file name and blob key only, which is what DownloadQueue relies on to drop duplicate jobs.
 */
package com.brisaria.ITCloyalty.app;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

/**
 * One file to fetch into a directory, queued by DownloadQueue and fetched by FileDownloader. Image
 * jobs carry the remote address in blobKey and the file name in fileName; the plugin's download and
 * removeCorruptedImage carry the address in fileName and the name to save under in blobKey. The
 * directory may keep a "file://" prefix. When updateRequired, the table row is updated afterwards.
 * Three fields have two setter names, as the callers use both.
 */
public class DownloadJob {

    private String fileName;
    private String dirPath;
    private String blobKey;
    private String fromPostPopUp;
    private String tableName;
    private String updateCondition;
    private JSONObject updateValues;
    /**
     * When true, FileDownloader runs Database.update with tableName, updateValues and
     * updateCondition after the file is complete.
     */
    private boolean updateRequired;

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public void setDirName(String dirName) {
        setDirPath(dirName);
    }

    public void setBlobKey(String blobKey) {
        this.blobKey = blobKey;
    }

    public void setFromPostPopUp(String fromPostPopUp) {
        this.fromPostPopUp = fromPostPopUp;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateCondition(String updateCondition) {
        this.updateCondition = updateCondition;
    }

    public void setWhereClause(String whereClause) {
        setUpdateCondition(whereClause);
    }

    public void setUpdateValues(JSONObject updateValues) {
        this.updateValues = updateValues;
    }

    public void setUpdateRequired(boolean updateRequired) {
        this.updateRequired = updateRequired;
    }

    /**
     * Sets the same flag as setUpdateRequired, so a new entry means its row gets updated after the
     * download.
     */
    public void setNewEntry(boolean newEntry) {
        setUpdateRequired(newEntry);
    }

    public String getFileName() {
        return fileName;
    }

    public String getBlobKey() {
        return blobKey;
    }

    public String getTableName() {
        return tableName;
    }

    public String getUpdateCondition() {
        return updateCondition;
    }

    public JSONObject getUpdateValues() {
        return updateValues;
    }

    public boolean isUpdateRequired() {
        return updateRequired;
    }

    /** The directory as a file path: "file:///sdcard/app/" and "/sdcard/app" give the same one. */
    File directory() {
        return new File(dirPath.replace("file://", ""));
    }

    /**
     * The same download: the same file name and blob key into the same directory. Table, condition
     * and values are left out, so two rows naming one file fetch it once.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DownloadJob)) {
            return false;
        }
        DownloadJob other = (DownloadJob) o;
        // Paths are compared as text, so "/sdcard/app" and a relative "sdcard/app" differ.
        return directory().equals(other.directory()) && Objects.equals(fileName, other.fileName)
                && Objects.equals(blobKey, other.blobKey);
    }

    @Override
    public int hashCode() {
        // Built from the same three values as equals; changing any of them after a job enters
        // DownloadQueue's set would leave it unfindable there.
        return Objects.hash(directory(), fileName, blobKey);
    }
}
