/*
 * Identifies the device the app runs on by matching android.os.Build values against a fixed table
 * of known profiles, once, when the class is loaded. The first table entry whose product and model
 * both equal Build.PRODUCT and Build.MODEL, ignoring case, becomes CURRENT. Otherwise CURRENT is a
 * new profile holding the live Build values. isSpecialDevice then flags devices by a product-name
 * prefix and by membership of a few table entries, for callers that treat those devices
 * differently.
 */
package com.torletro.wonton;

import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Locale;

public class DeviceProfile
{
	private static final String TAG = "j";
	
	/**
	 * Only product and model take part in matching; the other fields are descriptive and are null
	 * in several table entries.
	 */
	public final String product;
	public final String model;
	public final String brand;
	public final String manufacturer;
	/**
	 * Set only for the fallback profile built from Build; every table entry passes null.
	 */
	public final String fingerprint;
	public final String device;
	
	public static final DeviceProfile HARMONY = new DeviceProfile("harmony", "UPC300-2.2", "Flextronics", "malata", null, "harmony");
	public static final DeviceProfile GT_P1000 = new DeviceProfile("GT-P1000", "GT-P1000", null, null, null, null);
	public static final DeviceProfile GT_P1010 = new DeviceProfile("GT-P1010", "GT-P1010", null, null, null, null);
	public static final DeviceProfile GT_P7510 = new DeviceProfile("GT-P7510", "GT-P7510", "samsung", "samsung", null, "GT-P7510");
	/**
	 * Entries may share a product, e.g. two use htc_flyer and two use TW_epad, so the model is
	 * what tells them apart.
	 */
	public static final DeviceProfile HTC_FLYER_P510E = new DeviceProfile("htc_flyer", "HTC Flyer P510e", null, null, null, null);
	public static final DeviceProfile HTC_FLYER_P512 = new DeviceProfile("htc_flyer", "HTC Flyer P512", null, null, null, null);
	public static final DeviceProfile HTC_SENSATION_Z710E = new DeviceProfile("htc_pyramid", "HTC Sensation Z710e", null, null, null, null);
	public static final DeviceProfile HTC_SENSATION_XE = new DeviceProfile("htc_pyramid", "HTC Sensation XE with Beats Audio Z715e", null, null, null, null);
	public static final DeviceProfile HTC_DESIRE_HD = new DeviceProfile("htc_ace", "Desire HD", null, null, null, null);                                     
	public static final DeviceProfile GT_I9100 = new DeviceProfile("GT-I9100", "GT-I9100", "samsung", "samsung", null, "GT-I9100");
	
	public static final DeviceProfile XOOM 			   = new DeviceProfile("trygon", "Xoom", "verizon", "Motorola", null, "stingray");
	public static final DeviceProfile MILESTONE 	   = new DeviceProfile("umts_sholes", "Milestone", "MOTO_RTSEA", "motorola", null, "umts_sholes");
	public static final DeviceProfile ME863 		   = new DeviceProfile("SLNHK", "ME863", "MOTO", "motorola", null, "umts_solana");
	public static final DeviceProfile LG_P990 		   = new DeviceProfile("lge_star", "LG-P990", "lge", "lge", null, "p990");
	public static final DeviceProfile GT_N7000         = new DeviceProfile("GT-N7000", "GT-N7000", "samsung", "samsung", null, "GT-N7000");
	public static final DeviceProfile MT15I            = new DeviceProfile("MT15i_1249-7962", "MT15i", "SEMC", "Sony Ericsson", null, "MT15i");
	public static final DeviceProfile LT18I            = new DeviceProfile("LT18i_1255-2210", "LT18i", "SEMC", "Sony Ericsson", null, "LT18i");	
	public static final DeviceProfile GALAXY_NEXUS     = new DeviceProfile("yakjuzs", "Galaxy Nexus", "samsung", "samsung", null, "maguro");
	public static final DeviceProfile NEXUS_S          = new DeviceProfile("soju", "Nexus S", "google", "samsung", null, "crespo");
	public static final DeviceProfile GT_I9000         = new DeviceProfile("GT-I9000", "GT-I9000", "samsung", "samsung", null, "GT-I9000");
	public static final DeviceProfile GT_I9300         = new DeviceProfile("m0zs", "GT-I9300", "samsung", "samsung", null, "m0");
	public static final DeviceProfile TF101        	   = new DeviceProfile("TW_epad", "Transformer TF101", "asus", "asus", null, "TF101");
	public static final DeviceProfile TF201        	   = new DeviceProfile("TW_epad", "Transformer Prime TF201", "asus", "asus", null, "TF201");
	public static final DeviceProfile SONY_TABLET_S    = new DeviceProfile("nbx03_002", "Sony Tablet S", "Sony", "Sony", null, "nbx03");
	public static final DeviceProfile HTC_WILDFIRE_S   = new DeviceProfile("htc_marvel", "HTC Wildfire S A510e", "htc_asia_tw", "HTC", null, "marvel");
	public static final DeviceProfile ACER_A501        = new DeviceProfile("picasso3g_generic1", "A501", "acer", "Acer", null, "picasso");
	//TODO: add other device here
	
	private static HashSet<DeviceProfile> SPECIAL_DEVICES = null;
	/**
	 * Protected and non-final, so code in the package or a subclass can replace it after the
	 * static block has set it.
	 */
	protected static DeviceProfile CURRENT;
	
	/**
	 * Runs once per class load. No two entries share both product and model, so at most one branch
	 * matches. Case is ignored, e.g. product "gt-p1000" with model "gt-p1000" still selects
	 * GT_P1000.
	 */
	static
	{
		/* Initial current device */
		if(Build.PRODUCT.equalsIgnoreCase(HARMONY.product) && Build.MODEL.equalsIgnoreCase(HARMONY.model))
			CURRENT = HARMONY;
		else if(Build.PRODUCT.equalsIgnoreCase(GT_P1000.product) && Build.MODEL.equalsIgnoreCase(GT_P1000.model))
			CURRENT = GT_P1000;
		else if(Build.PRODUCT.equalsIgnoreCase(GT_P1010.product) && Build.MODEL.equalsIgnoreCase(GT_P1010.model))
			CURRENT = GT_P1010;			
		else if(Build.PRODUCT.equalsIgnoreCase(GT_P7510.product) && Build.MODEL.equalsIgnoreCase(GT_P7510.model))
			CURRENT = GT_P7510;			
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_FLYER_P510E.product) && Build.MODEL.equalsIgnoreCase(HTC_FLYER_P510E.model))
			CURRENT = HTC_FLYER_P510E;
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_FLYER_P512.product) && Build.MODEL.equalsIgnoreCase(HTC_FLYER_P512.model))
			CURRENT = HTC_FLYER_P512;
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_SENSATION_Z710E.product) && Build.MODEL.equalsIgnoreCase(HTC_SENSATION_Z710E.model))
			CURRENT = HTC_SENSATION_Z710E;
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_SENSATION_XE.product) && Build.MODEL.equalsIgnoreCase(HTC_SENSATION_XE.model))
			CURRENT = HTC_SENSATION_XE;
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_DESIRE_HD.product) && Build.MODEL.equalsIgnoreCase(HTC_DESIRE_HD.model))
			CURRENT = HTC_DESIRE_HD;		
		else if(Build.PRODUCT.equalsIgnoreCase(GT_I9100.product) && Build.MODEL.equalsIgnoreCase(GT_I9100.model))
			CURRENT = GT_I9100;						
		else if(Build.PRODUCT.equalsIgnoreCase(XOOM.product) && Build.MODEL.equalsIgnoreCase(XOOM.model))
			CURRENT = XOOM;
		else if(Build.PRODUCT.equalsIgnoreCase(MILESTONE.product) && Build.MODEL.equalsIgnoreCase(MILESTONE.model))
			CURRENT = MILESTONE;
		else if(Build.PRODUCT.equalsIgnoreCase(ME863.product) && Build.MODEL.equalsIgnoreCase(ME863.model))
			CURRENT = ME863;
		else if(Build.PRODUCT.equalsIgnoreCase(LG_P990.product) && Build.MODEL.equalsIgnoreCase(LG_P990.model))
			CURRENT = LG_P990;
		else if(Build.PRODUCT.equalsIgnoreCase(GT_N7000.product) && Build.MODEL.equalsIgnoreCase(GT_N7000.model))
			CURRENT = GT_N7000;
		else if(Build.PRODUCT.equalsIgnoreCase(MT15I.product) && Build.MODEL.equalsIgnoreCase(MT15I.model))
			CURRENT = MT15I;
		else if(Build.PRODUCT.equalsIgnoreCase(LT18I.product) && Build.MODEL.equalsIgnoreCase(LT18I.model))
			CURRENT = LT18I;
		else if(Build.PRODUCT.equalsIgnoreCase(GALAXY_NEXUS.product) && Build.MODEL.equalsIgnoreCase(GALAXY_NEXUS.model))
			CURRENT = GALAXY_NEXUS;
		else if(Build.PRODUCT.equalsIgnoreCase(NEXUS_S.product) && Build.MODEL.equalsIgnoreCase(NEXUS_S.model))
			CURRENT = NEXUS_S;
		else if(Build.PRODUCT.equalsIgnoreCase(GT_I9000.product) && Build.MODEL.equalsIgnoreCase(GT_I9000.model))
			CURRENT = GT_I9000;
		else if(Build.PRODUCT.equalsIgnoreCase(TF101.product) && Build.MODEL.equalsIgnoreCase(TF101.model))
			CURRENT = TF101;
		else if(Build.PRODUCT.equalsIgnoreCase(TF201.product) && Build.MODEL.equalsIgnoreCase(TF201.model))
			CURRENT = TF201;			
		else if(Build.PRODUCT.equalsIgnoreCase(SONY_TABLET_S.product) && Build.MODEL.equalsIgnoreCase(SONY_TABLET_S.model))
			CURRENT = SONY_TABLET_S;
		else if(Build.PRODUCT.equalsIgnoreCase(HTC_WILDFIRE_S.product) && Build.MODEL.equalsIgnoreCase(HTC_WILDFIRE_S.model))
			CURRENT = HTC_WILDFIRE_S;			
		else if(Build.PRODUCT.equalsIgnoreCase(ACER_A501.product) && Build.MODEL.equalsIgnoreCase(ACER_A501.model))
			CURRENT = ACER_A501;
		else if(Build.PRODUCT.equalsIgnoreCase(GT_I9300.product) && Build.MODEL.equalsIgnoreCase(GT_I9300.model))
			CURRENT = GT_I9300;
		else
			CURRENT = new DeviceProfile(Build.PRODUCT, Build.MODEL, Build.BRAND, Build.MANUFACTURER, Build.FINGERPRINT, Build.DEVICE);

		// The set holds the table constants themselves, and equals and hashCode are not
		// overridden, so contains compares by reference; only a profile picked from the table can
		// be found in it.
		SPECIAL_DEVICES = new HashSet<DeviceProfile>();
		SPECIAL_DEVICES.add(GT_I9000);
		
		SPECIAL_DEVICES.add(GT_I9100);
		
		SPECIAL_DEVICES.add(GT_P1000);
		SPECIAL_DEVICES.add(GT_P1010);
		
		SPECIAL_DEVICES.add(GT_N7000);
		
		SPECIAL_DEVICES.add(LG_P990);

		//TODO: add other devices here
		Log.v(TAG, CURRENT.toString());
	}
	
	/**
	 * Private, so the table entries and the fallback built in the static block are the only
	 * instances.
	 */
	private DeviceProfile(final String product, final String model, final String brand,
			final String manufacturer, final String fingerprint, final String device)
	{
		this.product = product;
		this.model = model;
		this.brand = brand;
		this.manufacturer = manufacturer;
		this.fingerprint = fingerprint;
		this.device = device;
	}
	
	/**
	 * Never null, since the static block assigns CURRENT on every path before any caller can run.
	 */
	public static DeviceProfile getCurrent()
	{
		return CURRENT;
	}
	
	public static boolean isSpecialDevice()
	{
		// Uses the live Build.PRODUCT, so any product starting with htc in any case returns true
		// even when it is not in the table; Locale.US keeps the lowercasing independent of the
		// device language.
		if(Build.PRODUCT.toLowerCase(Locale.US).startsWith("htc")) return true;
		
		/* Check black list */
		if(SPECIAL_DEVICES.contains(CURRENT)) return true;
		
		// Reached only when the product lacks that prefix and CURRENT is not one of the six
		// entries added to SPECIAL_DEVICES.
		return false;
	}
	
	@Override
	public String toString()
	{
		// A null field prints as the text null, e.g. BRAND: null for GT_P1000; fields are
		// separated by newlines with none after DEVICE.
		StringBuilder builder = new StringBuilder();
		builder.append("PRODUCT: ").append(this.product).append('\n')
		       .append("MODEL: ").append(this.model).append('\n')
		       .append("BRAND: ").append(this.brand).append('\n')
		       .append("MANUFACTURER: ").append(this.manufacturer).append('\n')
		       .append("FINGERPRINT: ").append(this.fingerprint).append('\n')
		       .append("DEVICE: ").append(this.device);
		return builder.toString();
	}
}
