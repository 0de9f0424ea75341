/*
 * Builds a fixed catalogue of infusion set recommendations, one entry per supported cannula and
 * tubing combination, from localized strings read through an Android Context. The constructor
 * first caches titles, summaries and format patterns in fields, then fills results with 27
 * entries: 9 SureT, 6 Silhouette, 6 Mio and 6 QuickSet. The four device subclasses are inner
 * classes, so each pulls its title and summary from the enclosing instance's cached fields. Each
 * entry also carries a formatted specs line and an alternatives line, which is empty when no
 * alternative is offered.
 */
package com.pririrex.diabetes.mymedtronicconnect.models;

import android.content.Context;

import com.pririrex.diabetes.mymedtronicconnect.R;

// class that holds potential device information for each cannula/tubing combination
public class SelectorResults {
	// constants for cannula/tubing length
	protected final static String CANNULA_6 = "6";
	/**
	 * Length codes are strings because they are only ever passed as arguments to String.format.
	 */
	protected final static String CANNULA_8 = "8";
	/**
	 * Appears only in the Mio and QuickSet entries.
	 */
	protected final static String CANNULA_9 = "9";
	/**
	 * Appears only inside a SureT alternative, never as a main specs value.
	 */
	protected final static String CANNULA_10 = "10";
	
	/**
	 * Used only by Silhouette entries, always paired with degree30.
	 */
	protected final static String CANNULA_13 = "13";
	protected final static String CANNULA_17 = "17";
	
	protected final static String TUBING_18 = "18";
	protected final static String TUBING_23 = "23";
	protected final static String TUBING_32 = "32";
	/**
	 * Appears only inside alternative text, never in a specs line.
	 */
	protected final static String TUBING_43 = "43";
	
	/**
	 * Stays null until the constructor finishes, then holds 27 entries. An entry's position in the
	 * array is its only identity: several entries share the same specs, for example the SureT 6 /
	 * 23 entries at indexes 2, 3 and 5, and differ only in their alternatives text.
	 */
	public InfusionSet[] results = null;
	
	/**
	 * All of these must be assigned before results is built, because the inner device constructors
	 * read the titles and summaries from these fields.
	 */
	protected String sureTitle, silhouetteTitle, mioTitle, quickTitle, 
					 sureAbout, silhouetteAbout, mioAbout, quickAbout,
					 resultSpecs, degree90, degree30, resultAlt1, resultAlt2, resultAlt3;
	
	public SelectorResults(Context context) {
		sureTitle 			= context.getString(R.string.mt_infusion_about_details_sure);
		silhouetteTitle 	= context.getString(R.string.mt_infusion_about_details_silhouette);
		mioTitle 			= context.getString(R.string.mt_infusion_about_details_mio);
		quickTitle 			= context.getString(R.string.mt_infusion_about_details_quick);
		
		// These summaries become deviceSummary for each device type through the inner subclass
		// constructors.
		sureAbout 			= context.getString(R.string.mt_infusion_selector_result_sure_device_about);
		silhouetteAbout 	= context.getString(R.string.mt_infusion_selector_result_silhouette_device_about);
		mioAbout 			= context.getString(R.string.mt_infusion_selector_result_mio_device_about);
		quickAbout 			= context.getString(R.string.mt_infusion_selector_result_quick_device_about);
		
		// resultSpecs is formatted with an angle label, a cannula length and a tubing length, for
		// example degree90, "6" and "18" for the first SureT entry.
		resultSpecs 		= context.getString(R.string.mt_infusion_selector_result_specs);
		degree90 			= context.getString(R.string.mt_infusion_selector_degree_90);
		degree30 			= context.getString(R.string.mt_infusion_selector_degree_30_45);
		
		// The alternative patterns receive three arguments per suggested device (title, cannula,
		// tubing): alt1 gets 3, alt2 gets 6 and alt3 gets 9.
		resultAlt1 			= context.getString(R.string.mt_infusion_selector_result_alt_1);
		resultAlt2 			= context.getString(R.string.mt_infusion_selector_result_alt_2);
		resultAlt3 			= context.getString(R.string.mt_infusion_selector_result_alt_3);
		
		// Entries are grouped by device type. Silhouette entries always use degree30 and the other
		// types always use degree90. An empty second argument means the entry offers no
		// alternative.
		results = new InfusionSet[] {
			new SureT(			String.format(resultSpecs, degree90, CANNULA_6, TUBING_18),		String.format(resultAlt3, sureTitle, CANNULA_6, TUBING_23, mioTitle, CANNULA_6, TUBING_18, mioTitle, CANNULA_6, TUBING_23)),
			new SureT(			String.format(resultSpecs, degree90, CANNULA_6, TUBING_32), 	String.format(resultAlt1, mioTitle, CANNULA_6, TUBING_32)),
			new SureT(			String.format(resultSpecs, degree90, CANNULA_6, TUBING_23),		String.format(resultAlt1, mioTitle, CANNULA_6, TUBING_23)),
			new SureT(			String.format(resultSpecs, degree90, CANNULA_6, TUBING_23),		String.format(resultAlt1, sureTitle, CANNULA_6, TUBING_18)),
			new SureT(			String.format(resultSpecs, degree90, CANNULA_6, TUBING_32),		""),
			new SureT(			String.format(resultSpecs, degree90, CANNULA_6, TUBING_23),		""),
			new SureT(			String.format(resultSpecs, degree90, CANNULA_8, TUBING_23),		""),
			new SureT(			String.format(resultSpecs, degree90, CANNULA_8, TUBING_32),		String.format(resultAlt1, sureTitle, CANNULA_10, TUBING_32)),
			new SureT(			String.format(resultSpecs, degree90, CANNULA_8, TUBING_23),		""),

			new Silhouette(		String.format(resultSpecs, degree30, CANNULA_13, TUBING_23),	String.format(resultAlt1, silhouetteTitle, CANNULA_13, TUBING_18)),
			new Silhouette(		String.format(resultSpecs, degree30, CANNULA_13, TUBING_32),	String.format(resultAlt1, silhouetteTitle, CANNULA_13, TUBING_43)),
			new Silhouette(		String.format(resultSpecs, degree30, CANNULA_13, TUBING_23), 	""),
			new Silhouette(		String.format(resultSpecs, degree30, CANNULA_17, TUBING_23),	""),
			new Silhouette(		String.format(resultSpecs, degree30, CANNULA_17, TUBING_32),	String.format(resultAlt1, silhouetteTitle, CANNULA_17, TUBING_43)),
			new Silhouette(		String.format(resultSpecs, degree30, CANNULA_17, TUBING_23),	""),

			new Mio(			String.format(resultSpecs, degree90, CANNULA_6, TUBING_23),		String.format(resultAlt3, quickTitle, CANNULA_6, TUBING_23, mioTitle, CANNULA_6, TUBING_18, quickTitle, CANNULA_6, TUBING_18)),
			new Mio(			String.format(resultSpecs, degree90, CANNULA_6, TUBING_32),		String.format(resultAlt2, quickTitle, CANNULA_6, TUBING_32, quickTitle, CANNULA_6, TUBING_43)),
			new Mio(			String.format(resultSpecs, degree90, CANNULA_6, TUBING_23),		String.format(resultAlt1, quickTitle, CANNULA_6, TUBING_23)),
			new Mio(			String.format(resultSpecs, degree90, CANNULA_9, TUBING_23), 	""),
			new Mio(			String.format(resultSpecs, degree90, CANNULA_9, TUBING_32),		String.format(resultAlt2, quickTitle, CANNULA_9, TUBING_32, quickTitle, CANNULA_9, TUBING_43)),
			new Mio(			String.format(resultSpecs, degree90, CANNULA_9, TUBING_23),		String.format(resultAlt1, quickTitle, CANNULA_9, TUBING_23)),

			new QuickSet(		String.format(resultSpecs, degree90, CANNULA_6, TUBING_23),		String.format(resultAlt1, quickTitle, CANNULA_6, TUBING_18)),
			new QuickSet(		String.format(resultSpecs, degree90, CANNULA_6, TUBING_32),		String.format(resultAlt1, quickTitle, CANNULA_6, TUBING_43)),
			new QuickSet(		String.format(resultSpecs, degree90, CANNULA_6, TUBING_23), 	""),
			new QuickSet(		String.format(resultSpecs, degree90, CANNULA_9, TUBING_23), 	""),
			new QuickSet(		String.format(resultSpecs, degree90, CANNULA_9, TUBING_32),		String.format(resultAlt2, quickTitle, CANNULA_9, TUBING_43, mioTitle, CANNULA_9, TUBING_32)),
			new QuickSet(		String.format(resultSpecs, degree90, CANNULA_9, TUBING_23), 	String.format(resultAlt1, mioTitle, CANNULA_9, TUBING_23))
		};
	}
	
	// abstract base holding the display data of an infusion set device
	public abstract static class InfusionSet {
		
		public String deviceTitle;
		public String deviceSummary;
		public int deviceImageResId;
		public String deviceSpecs;
		public String deviceAlt;
		
		/**
		 * Stores each value as given, with no checks, so any field can be null or empty if the
		 * caller passes it that way.
		 */
		public InfusionSet(String deviceTitle, String deviceSummary, int deviceImageResId, String deviceSpecs, String deviceAlt) {
			this.deviceTitle 			= deviceTitle;
			this.deviceSummary 			= deviceSummary;
			this.deviceImageResId 	= deviceImageResId;
			this.deviceSpecs 				= deviceSpecs;
			this.deviceAlt 					= deviceAlt;
		}
	}
	
	// subclass of InfusionSet
	public class SureT extends InfusionSet {
		public SureT(String deviceSpecs, String deviceAlt) {
			// Reads sureTitle and sureAbout from the enclosing SelectorResults, so a SureT can
			// only be created through an outer instance whose fields are already set.
			super(sureTitle, sureAbout, R.drawable.mt_sure, deviceSpecs, deviceAlt);
		}
	}
	
	// subclass of InfusionSet
	public class Silhouette extends InfusionSet {
		public Silhouette(String deviceSpecs, String deviceAlt) {
			// Uses the outer instance's Silhouette title and summary, as SureT does for its own.
			super(silhouetteTitle, silhouetteAbout, R.drawable.mt_silhouette, deviceSpecs, deviceAlt);
		}
	}
	
	// subclass of InfusionSet
	public class Mio extends InfusionSet {
		public Mio(String deviceSpecs, String deviceAlt) {
			// Uses the outer instance's Mio title and summary, as SureT does for its own.
			super(mioTitle, mioAbout, R.drawable.mt_mio, deviceSpecs, deviceAlt);
		}
	}
	
	// subclass of InfusionSet
	public class QuickSet extends InfusionSet {
		public QuickSet(String deviceSpecs, String deviceAlt) {
			// Uses the outer instance's quick title and summary, as SureT does for its own.
			super(quickTitle, quickAbout, R.drawable.mt_quick, deviceSpecs, deviceAlt);
		}
	}
}
