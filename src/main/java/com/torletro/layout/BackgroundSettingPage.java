/*
 * Lets the user pick the app background from a set of radio buttons and stores the choice as a
 * drawable resource ID in AppPreferences, with -1 meaning the default wood look. getBGDrawable
 * turns the stored value into the drawable to show. activate wires the back button, checks the
 * radio button that matches the stored ID, and attaches one listener per option that saves that
 * option's ID and asks the layout manager to reload the background; it also records the ID present
 * on entry. deactivate compares the current ID with that entry value and logs one analytics event
 * saying whether the background changed, and to what.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.util.FlurryAnalytics;
import com.torletro.wonton.AppPreferences;

import java.util.HashMap;

public final class BackgroundSettingPage extends BasePageController
{
	/**
	 * Used only to post the radio-button sync in activate; the option listeners reach the host
	 * through the inherited mHufHost instead.
	 */
	private HufHost				hufHost					= null;
	
	public BackgroundSettingPage(HufHost hufHost)
	{
		// The base controller gets the same host plus the page key, so this page is registered as
		// BackgroundSetting.
		super(hufHost, LayoutPage.BackgroundSetting);
		this.hufHost = hufHost;
	}
	
	@Override
	public final int getBGDrawable()
	{
		final AppPreferences instance = AppPreferences.getInstance(App.getAppContext());
		// -1 covers two cases: preferences unavailable, and the user chose the wood default. Both
		// resolve to the same fallback drawable below.
		int id = -1;
		if (instance != null)
		{
			id = instance.getBackgroundID();
		}
		// Example: a stored -1 returns medialocation_bg, while a stored bg_night_sky is a real
		// resource ID and is returned unchanged for the host to draw.
		if (id == -1)
		{
			return R.drawable.medialocation_bg;
		}
		else
		{
			return id;
		}
	}
	
	@Override
	public final void activate()
	{
		// This local is used only for the back button; the later lookups call getRootView again.
		final View rootView = this.getRootView();
		
		rootView.findViewById(R.id.TopBackButton).setOnClickListener(new View.OnClickListener()
		{
			public final void onClick(View view)
			{
				// Leaving through the top back button goes through exitPage, which is expected to
				// end in deactivate and its analytics report.
				exitPage();
			}
		});
		
		final AppPreferences instance = AppPreferences.getInstance(App.getAppContext());
		if (instance != null)
		{
			// Read once and captured by the runnable, so the radio state reflects the preference
			// as it was at activation, not at the time the runnable executes.
			final int backgroundID = instance.getBackgroundID();
			// Checking the matching button is posted to the UI thread. If this runs after the
			// listeners below are attached, setChecked fires the matching listener, which writes
			// the same ID back and reloads the background.
			hufHost.runOnUiThread(new Runnable()
			{
				public final void run()
				{
					// -1 maps to Wood. An ID that matches none of the branches leaves every button
					// unchecked. Each branch returns as soon as it matches, so at most one button
					// is checked.
					if (backgroundID == -1)
					{
						// The null checks here let a layout without an option skip it quietly. The
						// listener wiring further down casts and dereferences the same lookups
						// without checks.
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionWood);
						if (rd != null)
							rd.setChecked(true);
						
						return;
					}
					else if (backgroundID == R.drawable.bg_aqua_arcs)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionAquaArcs);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
					else if (backgroundID == R.drawable.bg_golden_wheat)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionGoldenWheat);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
					else if (backgroundID == R.drawable.bg_mountains_in_fog)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionMountainsInFog);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
					else if (backgroundID == R.drawable.bg_silver_and_gold)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionSilverAndGold);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
					else if (backgroundID == R.drawable.bg_the_lake_at_down)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionTheLakeAtDown);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
					else if (backgroundID == R.drawable.bg_morning_dew)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionMorningDew);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
					else if (backgroundID == R.drawable.bg_above_the_atmosphere)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionAboveTheAtmosphere);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
					else if (backgroundID == R.drawable.bg_night_sky)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionNightSky);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
					else if (backgroundID == R.drawable.bg_sunset_beach)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionSunsetBeach);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
					else if (backgroundID == R.drawable.bg_fortress_of_solitude)
					{
						final RadioButton rd = (RadioButton) getRootView().findViewById(R.id.OptionFortressOfSolitude);
						if (rd != null)
							rd.setChecked(true);
						return;
					}
				}
			});
		}
		
		((RadioButton) getRootView().findViewById(R.id.OptionWood)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			// Every option follows this pattern: when the button becomes checked, store its ID
			// (here -1 for Wood), then ask the layout manager to redraw the background from the
			// new preference.
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Calls with isChecked false are ignored, so a button losing its check never
				// overwrites the preference; only the newly selected one writes.
				if ((isChecked) && (instance != null))
				{
					instance.setBackgroundID(-1);
					// The preference is saved even when there is no host or layout manager to
					// reload; in that case only the redraw is skipped.
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionAquaArcs)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					// Same pattern as Wood. The stored value is the drawable ID itself, and
					// getBGDrawable later returns it directly.
					instance.setBackgroundID(R.drawable.bg_aqua_arcs);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionGoldenWheat)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					instance.setBackgroundID(R.drawable.bg_golden_wheat);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionMountainsInFog)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					instance.setBackgroundID(R.drawable.bg_mountains_in_fog);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionSilverAndGold)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					instance.setBackgroundID(R.drawable.bg_silver_and_gold);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionTheLakeAtDown)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					instance.setBackgroundID(R.drawable.bg_the_lake_at_down);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionMorningDew)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					instance.setBackgroundID(R.drawable.bg_morning_dew);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionAboveTheAtmosphere)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					instance.setBackgroundID(R.drawable.bg_above_the_atmosphere);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionNightSky)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					instance.setBackgroundID(R.drawable.bg_night_sky);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionSunsetBeach)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					instance.setBackgroundID(R.drawable.bg_sunset_beach);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		((RadioButton) getRootView().findViewById(R.id.OptionFortressOfSolitude)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if ((isChecked) && (instance != null))
				{
					// Last option. The set of IDs stored by these listeners must match the
					// branches in the UI sync above and in deactivate, or a choice will show no
					// checked button and report an empty name.
					instance.setBackgroundID(R.drawable.bg_fortress_of_solitude);
					if ((mHufHost != null) && (mHufHost.getLayoutManager() != null))
						mHufHost.getLayoutManager().reloadBG();
				}
			}
		});
		
		// Fresh lookup after all listeners are wired. If preferences are unavailable,
		// initialBackgroundId keeps its -1 default.
		AppPreferences instance2 = AppPreferences.getInstance(App.getAppContext());
		if (instance2 != null)
		{
			initialBackgroundId = instance2.getBackgroundID();
		}
	}
	
	/**
	 * Holds the ID seen on entry to the page; deactivate compares against it to decide whether
	 * anything changed during this visit.
	 */
	private int	initialBackgroundId	= -1;
	
	@Override
	public final void deactivate()
	{
		// Report the chosen background to analytics
		final AppPreferences instance = AppPreferences.getInstance(App.getAppContext());
		// Mirrors getBGDrawable: unavailable preferences count as -1, so with no preferences on
		// both entry and exit the report is "no change".
		int id = -1;
		if (instance != null)
		{
			id = instance.getBackgroundID();
		}
		final HashMap<String, String> map = new HashMap<String, String>();
		// Compares only the entry and exit values. Example: enter with Night Sky, switch to Aqua
		// Arcs, then back to Night Sky, and the report is "No change new background".
		if (id == initialBackgroundId) {
			map.put("isChangeBackground", "No change new background");
		} else {
			// Stays empty for an ID outside the known set, so the message becomes "Change new
			// background : " with no name after it.
			String backgroundName = "";
			if (id == -1) {
				backgroundName = "Wood";
			} else if (id == R.drawable.bg_aqua_arcs) {
				backgroundName = "Aqua Arcs";
			} else if (id == R.drawable.bg_golden_wheat) {
				backgroundName = "Golden Wheat";
			} else if (id == R.drawable.bg_mountains_in_fog) {
				backgroundName = "Foggy Mountains";
			} else if (id == R.drawable.bg_silver_and_gold) {
				backgroundName = "Silver and Gold";
			} else if (id == R.drawable.bg_the_lake_at_down) {
				backgroundName = "Lake at Dawn";
			} else if (id == R.drawable.bg_morning_dew) {
				backgroundName = "Morning Dew";
			} else if (id == R.drawable.bg_above_the_atmosphere) {
				backgroundName = "Above the Atmosphere";
			} else if (id == R.drawable.bg_night_sky) {
				backgroundName = "Night Sky";
			} else if (id == R.drawable.bg_sunset_beach) {
				backgroundName = "Sunset Beach";
			} else if (id == R.drawable.bg_fortress_of_solitude) {
				backgroundName = "Fortress of Solitude";
			}
			map.put("isChangeBackground", "Change new background : " + backgroundName);
		}
		// One event per deactivate under the "[Setting]Background" key, carrying the single
		// isChangeBackground entry built above.
		FlurryAnalytics.logEvent("[Setting]Background", map);
	}
}
