/*
 * Lists the download categories; each constant is built with its own name as the display string,
 * so toString matches name() for every value.
 */
package com.torletro.spark.download;

public final class DownloadTypes {
    public enum DownloadType {
        UNKNOWN("UNKNOWN"),
        
        MUSIC("MUSIC"),
        
        VIDEO("VIDEO"),
        
        IMAGE("IMAGE"),
        
        THUMBNAIL("THUMBNAIL");
        
        private final String str;
        
        DownloadType(String str) {
            this.str = str;
        }
        
        @Override
        public final String toString() {
            return this.str;
        }
    }
}
