/*
 * Builds every sync and image endpoint from a single base address. The base comes from the system
 * property mynotes.service.url, with a built-in default when the property is unset.
 */
package com.welbero.mynotes.utils;

public class ApiConfig {
    /**
     * Static initialisation reads this once, so setting the property later changes none of these
     * URLs.
     */
    public static final String BASE_URL = System.getProperty("mynotes.service.url", "https://service.example");
    public static final String SYNC_NOTES_URL = BASE_URL + "/sync/notes";
    public static final String SYNC_DIARIES_URL = BASE_URL + "/sync/diaries";
    public static final String SYNC_TAGS_URL = BASE_URL + "/sync/tags";
    public static final String SYNC_SETTINGS_URL = BASE_URL + "/sync/settings";
    public static final String UPLOAD_IMAGE_URL = BASE_URL + "/image/upload.php";
    public static final String DOWNLOAD_IMAGE_URL = BASE_URL + "/image/download.php";
}
