/*
 * Immutable value holder: the three strings are fixed at construction and only read afterwards.
 */
package com.brisaria.ITCloyalty.app;

/**
 * One file for DownloadService's own queue: fetched from url into directory/fileName.
 */
public class DownloadItem {

    private final String url;
    private final String directory;
    private final String fileName;

    /**
     * No argument is checked, so null parts are kept as given.
     */
    public DownloadItem(String url, String directory, String fileName) {
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getDirectory() {
        return directory;
    }

    public String getFileName() {
        return fileName;
    }
}
