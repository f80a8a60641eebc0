/*
 * Builds a settings dialog from the settings layout and binds three switches and a font-size seek
 * bar directly to the activity's Preferences. Every change writes the new value and calls
 * saveAll() at once, so the Done button needs no work of its own. Each switch has a text label
 * whose click also toggles it. The seek bar also resizes a sample text line, so the user sees the
 * chosen size.
 */
package edu.byu.scriptures.controller.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import edu.byu.scriptures.R;
import edu.byu.scriptures.controller.activity.MainActivity;
import edu.byu.scriptures.model.Preferences;
import edu.byu.scriptures.util.ResourceUtil;

/**
 * Allows the user to change display settings such as night mode,
 * opening content in Gospel Library and the font size.
 */
public class SettingsDialogFragment extends SciDialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final MainActivity mainActivity = this.getMainActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		
		LayoutInflater inflater = mainActivity.getLayoutInflater();
		// The main layout is passed only so the inflated view gets layout parameters; attachToRoot
		// false leaves it detached for the dialog to host through setView.
		View v = inflater.inflate(R.layout.settings, 
				(ViewGroup) mainActivity.findViewById(R.id.main_layout), false);
		
		builder.setTitle(R.string.action_settings);
		builder.setIcon(ResourceUtil.getThemeResourceId(mainActivity, R.attr.iconSettings));
		builder.setView(v);
		// The empty listener just closes the dialog; the settings were already saved as they
		// changed.
		builder.setPositiveButton(R.string.dialog_done_button,
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				});
		AlertDialog dialog = builder.create();
		
		final TextView sampleText = (TextView) v.findViewById(R.id.sampleText);
		
		final Switch nightModeSwitch = (Switch) v.findViewById(R.id.nightModeSwitch); 
		final Switch openScripturesGLSwitch = (Switch) v.findViewById(R.id.openScripturesGLSwitch);
		final Switch openTalksGLSwitch = (Switch) v.findViewById(R.id.openTalksGLSwitch);
		final SeekBar fontbar = (SeekBar) v.findViewById(R.id.fontSizeSeekBar);
		
		final TextView nightModeText = (TextView) v.findViewById(R.id.nightModeText);
		final TextView openScripturesGLText = (TextView) v.findViewById(R.id.openScripturesGLText);
		final TextView openTalksGLText = (TextView) v.findViewById(R.id.openTalksGLText);
		
		// Each control is null-checked, so a layout without it simply skips that setting.
		if(nightModeSwitch != null) {
			// The switch is set from the saved value before its listener is attached, so this
			// initial setChecked does not write the preference back.
			nightModeSwitch.setChecked(mainActivity.getPreferences().isNightMode());
			nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Preferences preferences = mainActivity.getPreferences();
					preferences.setNightMode(nightModeSwitch.isChecked());
					preferences.saveAll();
				}
			});
			if (nightModeText != null){
				nightModeText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Preferences preferences = mainActivity.getPreferences();
						// toggle() flips the checked state, which also fires the change listener
						// above; the value written here is read back from the switch after the
						// flip.
						nightModeSwitch.toggle();
						preferences.setNightMode(nightModeSwitch.isChecked());
						preferences.saveAll();
					}
				});
			}
		}
		
		
		if(openScripturesGLSwitch != null) {
			openScripturesGLSwitch.setChecked(mainActivity.getPreferences().openScripturesInGospelLibrary());
			openScripturesGLSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Preferences preferences = mainActivity.getPreferences();
					preferences.setOpenScripturesInGospelLibrary(openScripturesGLSwitch.isChecked());
					preferences.saveAll();
				}
			});
			if (openScripturesGLText != null){
				openScripturesGLText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Preferences preferences = mainActivity.getPreferences();
						openScripturesGLSwitch.toggle();
						preferences.setOpenScripturesInGospelLibrary(openScripturesGLSwitch.isChecked());
						preferences.saveAll();
					}
				});
			}
		}
		
		if(openTalksGLSwitch != null) {
			openTalksGLSwitch.setChecked(mainActivity.getPreferences().openTalksInGospelLibrary());
			openTalksGLSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Preferences preferences = mainActivity.getPreferences();
					preferences.setOpenTalksInGospelLibrary(openTalksGLSwitch.isChecked());
					preferences.saveAll();
				}
			});
			if (openTalksGLText != null){
				openTalksGLText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Preferences preferences = mainActivity.getPreferences();
						openTalksGLSwitch.toggle();
						preferences.setOpenTalksInGospelLibrary(openTalksGLSwitch.isChecked());
						preferences.saveAll();
					}
				});
			}
		}
		
		if(fontbar != null) {
			// Progress is counted in zoom levels from 0 to getMaxTextZoomLevel(), not in percent;
			// the stored level sets the thumb's starting position before the listener exists.
			fontbar.setMax(mainActivity.getPreferences().getMaxTextZoomLevel());
			fontbar.setProgress(mainActivity.getPreferences().getTextZoomLevel());
			// The sample's base size is 20sp scaled by the zoom percentage, e.g. a zoom of 150
			// gives 30sp.
			sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ((float) 20 * mainActivity.getPreferences().getTextZoom() / 100.0f));
		
		
			fontbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
					// Update the text size
					Preferences preferences = mainActivity.getPreferences();
					// onProgressChanged runs on every step of a drag, so each level is stored and
					// saved as soon as it is reached.
					preferences.setTextZoomLevel(progress);
					preferences.saveAll();
					
					// Uses the same 20sp base as the initial size, so the sample follows the
					// percentage the new level maps to; at 100 it shows 20sp.
					sampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) (20 * preferences.getTextZoom() / 100.0f));
				}
			});
		}
		return dialog;
	}
}
