/*
 * Maps a browser item type string, such as "photo_file", "video_folder", "music_folder" or "dms",
 * to a drawable resource id or to a float layout value. Each getter runs the same chain of exact
 * string comparisons and returns a field read from one of four nested holder classes, so different
 * types and different getters often read the same shared field. The holder fields are static and
 * not final, so a getter returns whatever value is stored at call time, and a reassignment changes
 * every lookup that reads that field. The getters keep no state of their own and need no call
 * order.
 */
package com.torletro.browser;

import com.torletro.powerdvd.PMA140804_01.R;

/**
 * All lookups are package-private static methods, so only code in com.torletro.browser can call
 * them; no instance is ever needed.
 */
public final class BrowserItemStyle {
    
    /**
     * Returns a drawable resource id for the item type. "photo_dms_file" and "video_dms_file"
     * reuse the background of their plain file type. "photo_browseByFolder",
     * "video_browseByFolder" and "dms_folder" read three different fields that all hold
     * R.drawable.browser_folder. The type must be non-null, because compareTo is called on it
     * directly and a null would throw NullPointerException.
     */
    static int getBackgroundResId(String type) {
        // compareTo(...) == 0 matches only the exact, case-sensitive string, so "Photo_file" or "
        // photo_file" falls through to the default branch.
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.photoFileBg;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.photoFolderBg;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.photoFolderIcon;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.photoFileBg;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoFileBg;
        } else if (type.compareTo("video_folder") == 0) {
            return VideoStyle.videoFolderBg;
        } else if (type.compareTo("video_browseByFolder") == 0) {
            return VideoStyle.videoFolderIcon;
        } else if (type.compareTo("video_dms_file") == 0) {
            return VideoStyle.videoFileBg;
        } else if (type.compareTo("music_folder") == 0) {
            return MusicStyle.musicGridIcon;
        } else if (type.compareTo("dms_folder") == 0) {
            return DmsStyle.folderIcon;
        } else if (type.compareTo("dms") == 0) {
            return DmsStyle.dmsIcon;
        } else {
            // Unknown types get 0 instead of an exception; Android never assigns 0 as a resource
            // id.
            return 0;
        }
    }
    
    /**
     * Left margin value per type; unknown types get 1. For example, "video_file" reads
     * VideoStyle.videoRatioK (0.1), "photo_file" reads PhotoStyle.thumbRatio (0), and "dms",
     * "dms_folder" and "photo_browseByFolder" all read DmsStyle.dmsIconScale (0.2).
     */
    static float getMarginLeft(String type) {
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.thumbRatio;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.folderWidth;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.thumbRatio;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return DmsStyle.dmsIconScale;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoRatioK;
        } else if (type.compareTo("video_folder") == 0) {
            return VideoStyle.videoRatioC;
        } else if (type.compareTo("video_dms_file") == 0) {
            return VideoStyle.videoRatioK;
        } else if (type.compareTo("music_folder") == 0) {
            return MusicStyle.musicRatioA;
        } else if (type.compareTo("dms") == 0) {
            return DmsStyle.dmsIconScale;
        } else if (type.compareTo("dms_folder") == 0) {
            return DmsStyle.dmsIconScale;
        } else {
            // Each float getter falls back to 1 for a type it does not list.
            return (float) 1;
        }
    }
    
    /**
     * Top margin value per type. For example, "photo_file" gives PhotoStyle.fileHeight (0.035),
     * "photo_folder" gives folderHeight (0), and the three DMS-style types give dmsLabelScale
     * (0.2). As in every getter, the "_dms_file" variant returns the same field as its plain file
     * type.
     */
    static float getMarginTop(String type) {
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.fileHeight;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.folderHeight;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.fileHeight;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return DmsStyle.dmsLabelScale;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoRatioL;
        } else if (type.compareTo("video_folder") == 0) {
            return VideoStyle.videoRatioD;
        } else if (type.compareTo("video_dms_file") == 0) {
            return VideoStyle.videoRatioL;
        } else if (type.compareTo("music_folder") == 0) {
            return MusicStyle.musicRatioB;
        } else if (type.compareTo("dms") == 0) {
            return DmsStyle.dmsLabelScale;
        } else if (type.compareTo("dms_folder") == 0) {
            return DmsStyle.dmsLabelScale;
        } else {
            return (float) 1;
        }
    }
    
    /**
     * Right margin value per type. For example, "photo_file" gives PhotoStyle.fileWidthRatio
     * (0.035), "photo_folder" gives folderTop (0), and "dms", "dms_folder" and
     * "photo_browseByFolder" give DmsStyle.dmsDetailScale (0.2).
     */
    static float getMarginRight(String type) {
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.fileWidthRatio;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.folderTop;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.fileWidthRatio;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return DmsStyle.dmsDetailScale;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoRatioM;
        } else if (type.compareTo("video_folder") == 0) {
            return VideoStyle.videoRatioE;
        } else if (type.compareTo("video_dms_file") == 0) {
            return VideoStyle.videoRatioM;
        } else if (type.compareTo("music_folder") == 0) {
            return MusicStyle.musicRatioC;
        } else if (type.compareTo("dms") == 0) {
            return DmsStyle.dmsDetailScale;
        } else if (type.compareTo("dms_folder") == 0) {
            return DmsStyle.dmsDetailScale;
        } else {
            return (float) 1;
        }
    }
    
    /**
     * Bottom margin value per type. For example, "photo_file" gives PhotoStyle.fileTopRatio
     * (0.018), "photo_folder" gives folderLeft (0), and the three DMS-style types give
     * DmsStyle.dmsThumbScale (0.2).
     */
    static float getMarginBottom(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.fileTopRatio;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.folderLeft;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.fileTopRatio;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
        	return DmsStyle.dmsThumbScale;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoRatioN;
        } else if (type.compareTo("video_folder") == 0) {
            return VideoStyle.videoRatioF;
        } else if (type.compareTo("video_dms_file") == 0) {
            return VideoStyle.videoRatioN;
        } else if (type.compareTo("music_folder") == 0) {
        	return MusicStyle.musicRatioD;
        } else if (type.compareTo("dms") == 0) {
        	return DmsStyle.dmsThumbScale;
	    } else if (type.compareTo("dms_folder") == 0) {
	    	return DmsStyle.dmsThumbScale;
	    } else {
            return (float) 1;
        }
    }
    
    /**
     * Icon scale per type. "photo_folder" and "dms" both read PhotoStyle.fileRatioA (0.165).
     * "photo_file", "photo_dms_file", "photo_browseByFolder" and "dms_folder" read fileRatioB
     * (0.045). Video types read 0.1.
     */
    static float getIconScale(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.fileRatioB;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.fileRatioA;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.fileRatioB;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.fileRatioB;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoRatioO;
        } else if (type.compareTo("video_folder") == 0) {
            return VideoStyle.videoRatioG;
        } else if (type.compareTo("video_dms_file") == 0) {
            return VideoStyle.videoRatioO;
        } else if (type.compareTo("music_folder") == 0) {
            return MusicStyle.musicRatioE;
        } else if (type.compareTo("dms_folder") == 0) {
            return PhotoStyle.fileRatioB;
        } else if (type.compareTo("dms") == 0) {
            return PhotoStyle.fileRatioA;
        } else {
            return (float) 1;
        }
    }
    
    /**
     * Horizontal label offset per type. For example, "photo_file", "photo_browseByFolder" and
     * "dms_folder" read PhotoStyle.nameScale (0.03). "photo_folder" and "dms" read detailWidth
     * (0.205). Video and music types read 0.1.
     */
    static float getLabelOffsetX(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.nameScale;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.detailWidth;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.nameScale;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.nameScale;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoRatioR;
        } else if (type.compareTo("video_folder") == 0) {
            return VideoStyle.videoRatioJ;
        } else if (type.compareTo("video_dms_file") == 0) {
            return VideoStyle.videoRatioR;
        } else if (type.compareTo("music_folder") == 0) {
            return MusicStyle.musicRatioH;
        } else if (type.compareTo("dms_folder") == 0) {
            return PhotoStyle.nameScale;
        } else if (type.compareTo("dms") == 0) {
            return PhotoStyle.detailWidth;
        } else {
            return (float) 1;
        }
    }
    
    /**
     * Vertical label offset per type. "photo_file" reads nameTop and "photo_folder" reads
     * dmsRatio; both currently hold 0.05, so these branches give the same number until one field
     * is changed.
     */
    static float getLabelOffsetY(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.nameTop;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.dmsRatio;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.nameTop;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.nameTop;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoRatioP;
        } else if (type.compareTo("video_folder") == 0) {
            return VideoStyle.videoRatioH;
        } else if (type.compareTo("video_dms_file") == 0) {
           return VideoStyle.videoRatioP;
        } else if (type.compareTo("music_folder") == 0) {
        	return MusicStyle.musicRatioF;
        } else if (type.compareTo("dms_folder") == 0) {
        	return PhotoStyle.nameTop;
        } else if (type.compareTo("dms") == 0) {
        	return PhotoStyle.dmsRatio;
        } else {
            return (float) 1;
        }
    }
    
    /**
     * Horizontal detail offset per type. Photo file types and "dms_folder" read
     * PhotoStyle.nameHeight, and "photo_folder" and "dms" read detailTop; both fields currently
     * hold 0.055.
     */
    static float getDetailOffsetX(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.nameHeight;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.detailTop;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.nameHeight;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.nameHeight;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoRatioQ;
        } else if (type.compareTo("video_folder") == 0) {
	        return VideoStyle.videoRatioI;
        } else if (type.compareTo("video_dms_file") == 0) {
           return VideoStyle.videoRatioQ;
        } else if (type.compareTo("music_folder") == 0) {
	        return MusicStyle.musicRatioG;
	    } else if (type.compareTo("dms_folder") == 0) {
	        return PhotoStyle.nameHeight;
	    } else if (type.compareTo("dms") == 0) {
	        return PhotoStyle.detailTop;
	    } else {
            return (float) 1;
        }
    }
    
    /**
     * Vertical detail offset per type. Only seven types are listed here, so "video_folder",
     * "music_folder", "dms_folder" and "video_browseByFolder" fall to the default 1. For "dms",
     * this getter reads detailTop (0.055), the same field getDetailOffsetX reads for that type.
     */
    static float getDetailOffsetY(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.captionScale;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.labelTop;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.captionScale;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.captionScale;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoSmallC;
        } else if (type.compareTo("video_dms_file") == 0) {
           return VideoStyle.videoSmallC;
        } else if (type.compareTo("dms") == 0) {
	        return PhotoStyle.detailTop;
	    } else {
            return (float) 1;
        }
    }
    
    /**
     * Detail scale per type, covering the same seven types as getDetailOffsetY. For example,
     * "photo_file" gives captionRatio (0.03), "dms" gives dmsRatio (0.05), and "music_folder"
     * gives the default 1.
     */
    static float getDetailScale(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.captionRatio;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.labelScale;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.captionRatio;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.captionRatio;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoSmallB;
        } else if (type.compareTo("video_dms_file") == 0) {
           return VideoStyle.videoSmallB;
        } else if (type.compareTo("dms") == 0) {
            return PhotoStyle.dmsRatio;
        } else {
            return (float) 1;
        }
    }
    
    /**
     * Horizontal thumbnail offset per type. "dms" reads PhotoStyle.fileRatioA (0.165), the field
     * getIconScale also returns for "photo_folder" and "dms", so changing it moves all three
     * values. "photo_folder" reads labelLeft (0.14).
     */
    static float getThumbOffsetX(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.captionWidth;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.labelLeft;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.captionWidth;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.captionWidth;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoSmallA;
        } else if (type.compareTo("video_dms_file") == 0) {
           return VideoStyle.videoSmallA;
        } else if (type.compareTo("dms") == 0) {
            return PhotoStyle.fileRatioA;
        } else {
            return (float) 1;
        }
    }
    
    /**
     * Vertical thumbnail offset per type. For example, "photo_folder" gives labelHeight (0.19),
     * "dms" gives detailWidth (0.205), and "video_file" gives videoSmallD (0.02).
     */
    static float getThumbOffsetY(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.captionTop;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.labelHeight;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.captionTop;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.captionTop;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoSmallD;
        } else if (type.compareTo("video_dms_file") == 0) {
           return VideoStyle.videoSmallD;
        } else if (type.compareTo("dms") == 0) {
        	return PhotoStyle.detailWidth;
        } else {
            return (float) 1;
        }
    }
    
    /**
     * Name scale per type. "dms" shares captionLeft (0.0385) with the photo file types,
     * "photo_folder" reads labelWidth (0.15), and video file types read videoRatioB (0.05).
     */
    static float getNameScale(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.captionLeft;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.labelWidth;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.captionLeft;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.captionLeft;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoRatioB;
        } else if (type.compareTo("video_dms_file") == 0) {
           return VideoStyle.videoRatioB;
        } else if (type.compareTo("dms") == 0) {
        	return PhotoStyle.captionLeft;
        } else {
            return (float) 1;
        }
    }
    
    /**
     * Caption scale per type. For example, photo file types and "dms" give captionHeight (0.615),
     * "photo_folder" gives labelRatio (0.638), and video file types give videoHalfRatio (0.5).
     */
    static float getCaptionScale(String type) {
        
        if (type.compareTo("photo_file") == 0) {
            return PhotoStyle.captionHeight;
        } else if (type.compareTo("photo_folder") == 0) {
            return PhotoStyle.labelRatio;
        } else if (type.compareTo("photo_dms_file") == 0) {
            return PhotoStyle.captionHeight;
        } else if (type.compareTo("photo_browseByFolder") == 0) {
            return PhotoStyle.captionHeight;
        } else if (type.compareTo("video_file") == 0) {
            return VideoStyle.videoHalfRatio;
        } else if (type.compareTo("video_dms_file") == 0) {
           return VideoStyle.videoHalfRatio;
        } else if (type.compareTo("dms") == 0) {
            return PhotoStyle.captionHeight;
        } else {
            return (float) 1;
        }
    }

    /**
     * Unlike the other getters, this one accepts null. Only "photo_file" and "photo_dms_file" get
     * PhotoStyle.maxWidth (160); every other type, including "photo_folder", unknown strings and
     * null, gets maxHeight (180).
     */
    static float getMaxWidth(String type) {
        try {
            if (type.compareTo("photo_file") == 0) {
                return PhotoStyle.maxWidth;
            } else if (type.compareTo("photo_dms_file") == 0) {
                return PhotoStyle.maxWidth;
            } else if (type.compareTo("photo_folder") == 0) {
                return PhotoStyle.maxHeight;
            } else {
                return PhotoStyle.maxHeight;
            }
        }catch(NullPointerException e) {
            return PhotoStyle.maxHeight;
        }
    }

    /**
     * Column count 2 maps to 5. Any other value maps to 3, including 0, negative numbers and
     * counts above 2; for example, 4 gives 3.
     */
    static int getSpanCount(int columnCount) {
        if (columnCount == 2)
            return 5;
        else
            return 3;
    }

	/**
	 * Holds the drawables and floats for the photo layout. Several fields are also read for "dms",
	 * "dms_folder" and "photo_browseByFolder", so editing a value here can change layouts outside
	 * the photo view.
	 */
	static final class PhotoStyle {
    	/**
    	 * Ids come from the generated R class and are copied into these fields when the class is
    	 * initialized.
    	 */
    	static int photoFolderBg = R.drawable.browser_photo_folder_bg;
    	static int photoFileBg = R.drawable.browser_photo_file_bg;
        static int photoFolderIcon = R.drawable.browser_folder;
        static int photoCheckboxFrame = R.drawable.framecheckbox_photo;
        static int photoCheckboxBg = R.drawable.checkbox_bg;
        static int photoCheckboxCheck = R.drawable.checkbox_check;
        static float photoGap = 0;
        static float photoTopRatio = (float) 0.1;
        static float photoWidthRatio = (float) 0.85;
        static float photoLeftRatio = (float) 0.1;
        /**
         * These four zeros are what "photo_folder" gets for its margins. The left, top, right and
         * bottom getters read folderWidth, folderHeight, folderTop and folderLeft in that order,
         * so go by the getters and not by the field names when pairing a field with a side.
         */
        static float folderWidth = 0;
        static float folderHeight = 0;
        static float folderTop = 0;
        static float folderLeft = 0;
        /**
         * Shared by getIconScale for "photo_folder" and "dms", and by getThumbOffsetX for "dms".
         */
        static float fileRatioA = (float) 0.165;
        /**
         * Read for the label Y of "photo_folder" and "dms", and for the detail scale of "dms".
         */
        static float dmsRatio = (float) 0.05;
        static float detailTop = (float) 0.055;
        /**
         * Read for the label X of "photo_folder" and "dms", and for the thumbnail Y of "dms".
         */
        static float detailWidth = (float) 0.205;
        /**
         * Zero left margin for "photo_file" and "photo_dms_file".
         */
        static float thumbRatio = 0;
        static float fileHeight = (float) 0.035;
        static float fileWidthRatio = (float) 0.035;
        static float fileTopRatio = (float) 0.018;
        static float fileRatioB = (float) 0.045;
        static float nameTop = (float) 0.05;
        static float nameHeight = (float) 0.055;
        static float nameScale = (float) 0.03;
        static float captionWidth = (float) 0.035;
        static float captionRatio = (float) 0.03;
        static float captionScale = (float) 0.04;
        static float captionTop = (float) 0.01;
        static float captionLeft = (float) 0.0385;
        /**
         * Caption scale for the photo file types and for "dms".
         */
        static float captionHeight = (float) 0.615;
        static float labelLeft = (float) 0.14;
        static float labelScale = (float) 0.03;
        static float labelTop = (float) 0.02;
        static float labelHeight = (float) 0.19;
        static float labelWidth = (float) 0.15;
        static float labelRatio = (float) 0.638;
        
        /**
         * getMaxWidth returns maxWidth (160) only for the two photo file types and returns
         * maxHeight (180) for everything else, including null.
         */
        static float maxHeight = 180.0f;
        static float maxWidth = 160.0f;
    }
    
    /**
     * Video layout values. "video_file" and "video_dms_file" read the same fields (K to R, the
     * Small fields, B and HalfRatio), while "video_folder" reads C to J.
     */
    static final class VideoStyle {
        static int videoFolderBg = R.drawable.browser_video_folder_bg;
        static int videoFileBg = R.drawable.browser_video_file_bg;
        /**
         * Holds the same R.drawable.browser_folder id as PhotoStyle.photoFolderIcon and
         * DmsStyle.folderIcon.
         */
        static int videoFolderIcon = R.drawable.browser_folder;
        static int videoCheckboxFrame = R.drawable.framecheckbox_video;
        static int videoCheckboxBg = R.drawable.checkbox_bg;
        static int videoCheckboxCheck = R.drawable.checkbox_check;
    	static float videoRatioB = (float) 0.05;
        static float videoHalfRatio = (float) 0.5;
        static float videoRatioC = (float) 0.1;
        static float videoRatioD = (float) 0.1;
        static float videoRatioE = (float) 0.1;
        static float videoRatioF = (float) 0.1;
        static float videoRatioG = (float) 0.1;
        static float videoRatioH = (float) 0.1;
        static float videoRatioI = (float) 0.1;
        static float videoRatioJ = (float) 0.1;
        static float videoRatioK = (float) 0.1;
        static float videoRatioL = (float) 0.1;
        static float videoRatioM = (float) 0.1;
        static float videoRatioN = (float) 0.1;
        static float videoRatioO = (float) 0.1;
        static float videoRatioP = (float) 0.1;
        static float videoRatioQ = (float) 0.1;
        static float videoRatioR = (float) 0.1;
        /**
         * These four small values are the thumbnail X (0.02), detail scale (0.03), detail Y (0.03)
         * and thumbnail Y (0.02) for the video file types.
         */
        static float videoSmallA = (float) 0.02;
        static float videoSmallB = (float) 0.03;
        static float videoSmallC = (float) 0.03;
        static float videoSmallD = (float) 0.02;
    }
    
    /**
     * Music layout values. "music_folder" uses musicGridIcon as its background, and musicRatioA to
     * musicRatioH as its float values.
     */
    static final class MusicStyle {
        public static int musicGridIcon = R.drawable.browser_music_grid;
        static int musicGridIconAlt = R.drawable.browser_music_grid;
        static int musicCount = 0;
        static boolean musicFlag = false;
        /**
         * Each getter reads one of these for "music_folder": A for left, B for top, C for right, D
         * for bottom, E for icon scale, F for label Y, G for detail X and H for label X; all hold
         * 0.1.
         */
        static float musicRatioA = (float) 0.1;
        static float musicRatioB = (float) 0.1;
        static float musicRatioC = (float) 0.1;
        static float musicRatioD = (float) 0.1;
        static float musicRatioE = (float) 0.1;
        static float musicRatioF = (float) 0.1;
        static float musicRatioG = (float) 0.1;
        static float musicRatioH = (float) 0.1;
        static float musicRatioI = (float) 0.1;
        static float musicRatioJ = (float) 0.1;
        static float musicRatioK = (float) 0.1;
        static float musicRatioL = (float) 0.1;
        static float musicRatioM = (float) 0.1;
        static float musicRatioN = (float) 0.1;
        static float musicRatioO = (float) 0.1;
        static float musicRatioP = (float) 0.1;
        static float musicSmallA = (float) 0.02;
        static float musicSmallB = (float) 0.03;
        static float musicSmallC = (float) 0.03;
        static float musicSmallD = (float) 0.02;
        static float musicSmallE = (float) 0.05;
        static float musicHalfRatio = (float) 0.5;
    }
    
    /**
     * DMS values. The four 0.2 scales supply the left, top, right and bottom margins for "dms",
     * "dms_folder" and "photo_browseByFolder". dmsIcon and folderIcon are the backgrounds for
     * "dms" and "dms_folder".
     */
    static final class DmsStyle {
        static int dmsIcon = R.drawable.browser_dms;
        static int folderIcon = R.drawable.browser_folder;
    	static float dmsIconScale = (float) 0.2;
        static float dmsLabelScale = (float) 0.2;
        static float dmsDetailScale = (float) 0.2;
        static float dmsThumbScale = (float) 0.2;
    }
}
