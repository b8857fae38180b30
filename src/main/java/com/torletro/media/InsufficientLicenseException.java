/*
 * Unchecked exception that names the licensed decoder Component missing for a format. Component.of
 * sorts a MIME type into a family through ContentType.getCanonicalType. isLicensed reads the
 * matching Config flag, and isSoldInApp marks the families that StaticConfig.hasInAppPurchase
 * reports.
 */
package com.torletro.media;

/**
 * Thrown when a decoder is asked for a format whose licence is not owned.
 */
public class InsufficientLicenseException extends RuntimeException {
    /**
     * Licensed decoder components. The ordinal is sent as the extra code of error 5204.
     */
    public enum Component {
        /**
         * Reordering the constants changes their ordinals, and so changes the extra codes sent
         * with error 5204.
         */
        UNKNOWN,
        AC3,
        DTS,
        EAC3,
        ALAC,
        MONKEYS,
        REAL,
        MP3;

        public static Component of(String mime) {
            final String type = ContentType.getCanonicalType(mime);
            // A type with no canonical form is UNKNOWN; the eight COOK, RALF, RA and RV types all
            // map to the single REAL component.
            if (type == null)
                return UNKNOWN;
            switch (type) {
                case ContentType.MEDIA_MIMETYPE_AUDIO_AC3:
                    return AC3;
                case ContentType.MEDIA_MIMETYPE_AUDIO_DTS:
                    return DTS;
                case ContentType.MEDIA_MIMETYPE_AUDIO_EAC3:
                    return EAC3;
                case ContentType.MEDIA_MIMETYPE_AUDIO_ALAC:
                    return ALAC;
                case ContentType.MEDIA_MIMETYPE_AUDIO_MONKEYS:
                    return MONKEYS;
                case ContentType.MEDIA_MIMETYPE_AUDIO_COOK:
                case ContentType.MEDIA_MIMETYPE_AUDIO_RALF:
                case ContentType.MEDIA_MIMETYPE_AUDIO_RA_144:
                case ContentType.MEDIA_MIMETYPE_AUDIO_RA_288:
                case ContentType.MEDIA_MIMETYPE_VIDEO_RV10:
                case ContentType.MEDIA_MIMETYPE_VIDEO_RV20:
                case ContentType.MEDIA_MIMETYPE_VIDEO_RV30:
                case ContentType.MEDIA_MIMETYPE_VIDEO_RV40:
                    return REAL;
                case ContentType.MEDIA_MIMETYPE_AUDIO_MPEG:
                    return MP3;
                default:
                    return UNKNOWN;
            }
        }

        /** Whether the licence of this component is held, as the Config flags say. */
        public boolean isLicensed() {
            switch (this) {
                case AC3: return Config.HAVE_AC3;
                case DTS: return Config.HAVE_DTS;
                case EAC3: return Config.HAVE_EAC3;
                case ALAC: return Config.HAVE_ALAC;
                case MONKEYS: return Config.HAVE_MONKEYS;
                case REAL: return Config.HAVE_REAL_CODEC;
                case MP3: return Config.HAVE_MP3;
                // UNKNOWN counts as licensed, so a format outside these families never fails this
                // check.
                default: return true;
            }
        }

        /** The premium audio decoders that are sold as an in-app purchase. */
        public boolean isSoldInApp() {
            // ALAC, MONKEYS, REAL and MP3 still depend on their Config flags but are not sold in
            // the app.
            return this == AC3 || this == DTS || this == EAC3;
        }
    }

    private final Component mComponent;

    public InsufficientLicenseException(Component component) {
        super("No licence for " + component);
        mComponent = component;
    }

    public Component getComponent() {
        return mComponent;
    }
}
