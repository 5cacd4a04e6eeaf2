/*
 * Two plain constants with no fields or methods of their own.
 */
package com.tellalin.app.pokktsdk.enums;

/**
 * Which file of an offer was downloaded: its video or its image.
 */
public enum DownloadType {
    VIDEO_DOWNLOAD, IMAGE_DOWNLOAD
}
