/*
 * Lets the user choose how long a video must be before its playback position is saved, using four
 * radio buttons, and draws its background from the app preferences. On activate, the back button
 * is wired to exitPage and the stored minimum duration is read from VideoPositionPreferences. The
 * matching button is then checked on the UI thread, and each button gets a listener that writes
 * its own value back. The values used are -1 for "no save" and 300, 900 and 1800 for the 5, 15 and
 * 30 minute options.
 */
package com.torletro.layout;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.torletro.huf4android.App;
import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.wonton.AppPreferences;
import com.torletro.wonton.VideoPositionPreferences;

public final class VideoSettingPage  extends  BasePageController
{
    /**
     * Kept separately from the base class because it is needed both to look up the position
     * preferences and to post work to the UI thread.
     */
    private HufHost host=null;
    public VideoSettingPage (HufHost host)
    {
        super(host, LayoutPage.VideoSetting);
        this.host = host;
    }

    @Override
    public  final  int  getBGDrawable()
    {
        // -1 is the "nothing stored" sentinel: a missing preferences instance and a stored -1 both
        // end in the default drawable.
        int bgDrawableID = -1;
        AppPreferences instance =  AppPreferences.getInstance(App.getAppContext());
        if (null !=instance)
        {
            bgDrawableID =instance.getBackgroundID();
        }
        if (-1 == bgDrawableID)
        {
            bgDrawableID = R.drawable.medialocation_bg;
        }
        return bgDrawableID;
    }

    @Override
    public  final  void activate()
    {
        getRootView().findViewById(R.id.TopBackButton).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitPage();
                    }
                });

        // Final so that the four listeners below can capture it; they all write through this one
        // preferences object.
        final VideoPositionPreferences instance = VideoPositionPreferences.getInstance(host);
        final long resumeVideoMinimumDuration = instance.getResumeVideoMinimumDuration();
        // Whichever order this posted check and the listener registration below end up in, a
        // listener fired by setChecked only writes back the value that was just read.
        host.runOnUiThread(new Runnable() {
            public void run() {
                // Any negative value selects "no save". A value outside -1, 300, 900 and 1800 (for
                // example 600) leaves every option unchecked.
                if (resumeVideoMinimumDuration < 0)
                    {
                        RadioButton optionNoSaveResume = (RadioButton) getRootView().findViewById(R.id.OptionNoSaveResume);
                        if (optionNoSaveResume != null) {
                            optionNoSaveResume.setChecked(true);
                        }
                    }
                else if (resumeVideoMinimumDuration == 300)
                {
                    RadioButton option5Minutes = (RadioButton) getRootView().findViewById(R.id.OptionOver5Minutes);
                    if (option5Minutes != null)
                        option5Minutes.setChecked(true);
                }
                else if (resumeVideoMinimumDuration == 900)
                    {
                        RadioButton option15Minutes = (RadioButton) getRootView().findViewById(R.id.OptionOver15Minutes);
                        if (option15Minutes != null)
                            option15Minutes.setChecked(true);
                    }
                else if (resumeVideoMinimumDuration == 1800)
                    {
                        RadioButton option30Minutes = (RadioButton) getRootView().findViewById(R.id.OptionOver30Minutes);
                        if (option30Minutes != null)
                            option30Minutes.setChecked(true);
                    }
            }
        });

        ((RadioButton) getRootView().findViewById(R.id.OptionNoSaveResume)).setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                    // Unchecking a button also fires this callback with isChecked false; only the
                    // newly checked button writes a value.
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked)
                            instance.setResumeVideoMinimumDuration(-1);
                    }
                });

        ((RadioButton) getRootView().findViewById(R.id.OptionOver5Minutes)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked)
                            instance.setResumeVideoMinimumDuration(300);
                    }
                });

        ((RadioButton) getRootView().findViewById(R.id.OptionOver15Minutes)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked)
                            instance.setResumeVideoMinimumDuration(900);
                    }
                });

        ((RadioButton) getRootView().findViewById(R.id.OptionOver30Minutes)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        if (isChecked)
                            instance.setResumeVideoMinimumDuration(1800);
                    }
                });
    }

    /**
     * No teardown: the listeners set in activate stay attached to their views.
     */
    @Override
    public  final  void  deactivate()
    {

    }
}
