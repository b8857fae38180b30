/*
 * Plain data holders for layout values, plus a registry that hands them out by type name.
 * LayoutSpec carries grid position, spacing and id fields. LayoutRegistry is a lazily created
 * singleton whose spec, Transform and Spacing fields start null until they are assigned, and
 * findLayout maps a type string to one of the spec fields. loadFloatArray converts integer
 * resources stored in thousandths into floats.
 */
package com.torletro.data;

import android.content.res.Resources;
import android.graphics.RectF;

/** 
 * Describe layout spec and their values.
 */
public final class MediaLayout {
    // layout specification
    public static final class LayoutSpec {
        public int rowIndex = -1;
        public int columnIndex = -1;
        public float zoom = 1.0f;
        public int cellIndex = -1;
        public int cellEnd = -1;
        public int spanCount = 0;
        public int gridColumns = 1;
        /**
         * LoaderController reads alignment, priority, parentId, targetId and anchorId as ids for
         * the video, folder, photo, music and dms loaders; -1 is the unset default.
         */
        public int alignment = -1;
        public RectF bounds = null;
        public float offsetX = 0;
        public float offsetY = 0;
        public int priority = -1;
        public float marginLeft = 0;
        public float marginTop = 0;
        public float marginRight = 0;
        public float marginBottom = 0;
        public float padX = 0;
        public float padY = 0;
        public int flags = 0;
        public int parentId = -1;
        public int targetId = -1;
        public int anchorId = -1;
        public float paddingLeft = 0;
        public float paddingTop = 0;
        public float paddingRight = 0;
        public float paddingBottom = 0;
        public int maxCount = 50;
        private String label = "";
        
        public LayoutSpec(String label) {
            this.label = label;
        }
        /**
         * Copies most fields but not zoom, priority or the four margins, which keep their
         * defaults. bounds is the same RectF object, so a change made through one spec shows in
         * the other.
         */
        public LayoutSpec(LayoutSpec base, String label) {
            rowIndex = base.rowIndex;
            columnIndex = base.columnIndex;
            cellIndex = base.cellIndex;
            cellEnd = base.cellEnd;
            spanCount = base.spanCount;
            bounds = base.bounds;
            alignment = base.alignment;
            offsetX = base.offsetX;
            offsetY = base.offsetY;
            padX = base.padX;
            padY = base.padY;
            parentId = base.parentId;
            paddingLeft = base.paddingLeft;
            paddingTop = base.paddingTop;
            paddingRight = base.paddingRight;
            paddingBottom = base.paddingBottom;
            gridColumns = base.gridColumns;
            targetId = base.targetId;
            anchorId = base.anchorId;
            flags = base.flags;
            maxCount = base.maxCount;
            this.label = label;
        }
        /**
         * Returns the label, so a spec prints as its name in logs.
         */
        @Override public final String toString()
        {
            return label;
        }
    }
    /**
     * Apart from visible, these fields have no initializer, so they start at 0 or 0f.
     */
    public static final class Transform {
        public boolean visible = false;
        public float offsetX;
        public float offsetY;
        public float scaleX;
        public float scaleY;
        public float alpha;
        public int mode;
        public int flags;
        public int orientation;
    }
    
    public static final class Spacing {
        public int left = 0;
        public int top = 0;
        public int right = 0;
        public int bottom = 0;
        public String label = "";
        public Spacing(String label) {            
            this.label = label;
        }
        /**
         * p needs at least four entries, in left, top, right, bottom order; label keeps its empty
         * default.
         */
        public Spacing(int[] p) {
            left = p[0];
            top = p[1];
            right = p[2];
            bottom = p[3];
        }
    }
    
    
    public static final class LayoutRegistry {
        public LayoutSpec defaultLayout;        
        public LayoutSpec photoFile;
        public LayoutSpec photoFolder;
        public LayoutSpec photoDmsFile;
        public LayoutSpec videoFile;
        public LayoutSpec videoFolder;
        public LayoutSpec videoDmsFile;
        public LayoutSpec musicFile;
        public LayoutSpec musicFolder;
        public LayoutSpec musicDmsFile;
        public LayoutSpec dmsLayout;
        public LayoutSpec dmsFolder;
        
        public Transform photoTransform;
        public Transform videoTransform;
        public Transform musicTransform;
        
        public Spacing photoSpacing;
        public Spacing videoSpacing;
        public Spacing musicSpacing;
        public Spacing dmsSpacing;
        public Spacing thumbSpacing;
        public Spacing folderSpacing;
        
        private static LayoutRegistry instance;
        /**
         * Because the method is synchronized, two threads that call it at once still get the same
         * single instance.
         */
        public static synchronized LayoutRegistry getInstance() {
            if (instance == null) {
                instance = new LayoutRegistry();
            }
            return instance;
        }

        /**
         * Each name must match exactly. An unknown name returns null, and defaultLayout is never
         * returned here. A null typeId throws NullPointerException from compareTo.
         */
        public final LayoutSpec findLayout(String typeId) {
            if (typeId.compareTo("photo_file") == 0)
                return photoFile;
            if (typeId.compareTo("photo_folder") == 0)
                return photoFolder;
            if (typeId.compareTo("photo_dms_file") == 0)
                return photoDmsFile;
            if (typeId.compareTo("video_file") == 0)
                return videoFile;
            if (typeId.compareTo("video_folder") == 0)
                return videoFolder;
            if (typeId.compareTo("video_dms_file") == 0)
                return videoDmsFile;
            if (typeId.compareTo("music_file") == 0)
                return musicFile;
            if (typeId.compareTo("music_folder") == 0)
                return musicFolder;
            if (typeId.compareTo("music_dms_file") == 0)
                return musicDmsFile;
            if (typeId.compareTo("dms_folder") == 0)
                return dmsFolder;
            if (typeId.compareTo("dms") == 0)
                return dmsLayout;
            return null;
        }
        /**
         * The constructor is private, so getInstance is the only way to obtain a registry.
         */
        private LayoutRegistry() {
        }
        
        // helper function
        public static float[] loadFloatArray(Resources res, int id) {
            int[] intArray = res.getIntArray(id);
            float[] floatArray = new float[intArray.length];
            int size = intArray.length;
            for (int i = 0; i < size; i++) {
                // Each value is divided by 1000, so 1500 becomes 1.5f and 250 becomes 0.25f.
                floatArray[i] = intArray[i] / 1000f;
            }
            return floatArray;
        }
    };
}
