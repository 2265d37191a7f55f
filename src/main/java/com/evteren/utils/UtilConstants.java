/*
 * General-purpose constants for the shared utility package: preview image size, spacing, accepted
 * audio and image extensions, file-type intent keys and a debug switch. Most of these values match
 * GlobalConstants.
 */
package com.evteren.utils;

/**
 * General utility constants
 */
public final class UtilConstants {

    public static final int MAX_IMAGE_DIMENSION_FOR_PREVIEW = 500;
    public static final int PADDING = 10;

    public static final String BUG_SENSE_API_KEY = "YOUR_BUGSENSE_API_KEY";

    /*
     * Use only comma separated: mp3,ogg,aac,...
     */
    public static final String AUDIO_EXTENSIONS = "3gp,mp4,m4a,mp3,mid,xmf,mxmf,rtttl,rtx,ota,imy,ogg,wav";
    public static final String IMAGE_EXTENSIONS = "jpg,jpeg,bmp,png,gif";
    public static final String FILE_TYPE_INTENT_NAME = "com.evteren.fileTypeIntent";
    public static final String FILE_LIST_INTENT = "com.evteren.fileListIntentName";
    public static final String FILE_TYPE_IMAGE = "com.evteren.fileType.image";
    public static final String FILE_TYPE_AUDIO = "com.evteren.fileType.audio";
    
    public static final int MARGIN_SIZE_DP = 10;

    /**
     * Unlike GlobalConstants.DEBUG, which is false, this switch is on.
     */
    public static final boolean IS_DEBUG =true;

}
