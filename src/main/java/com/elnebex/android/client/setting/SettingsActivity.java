/*
 * Builds the app's settings screen from a preference XML resource, fills its summaries from
 * SettingManager and wires click listeners that copy the user's choices back into SettingManager.
 * onCreate loads the preferences, calls Configuration.prepareConfiguration, then runs
 * initSettingInfo and handleStorageClickListener before setting up the action bar. The storage
 * preference opens a dialog whose SeekBar progress of 0 to 100 maps linearly between the current
 * local usage and the maximum storage size. The fields slider, currentText, dialog,
 * min_storage_size and max_storage_size are set when that dialog opens and are read by its buttons
 * and by seekBarChangeListener.
 */
package com.elnebex.android.client.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elnebex.android.client.MyApplicationAbstract;
import com.elnebex.android.client.R;
import com.elnebex.android.client.communicate.Configuration;
import com.elnebex.android.client.dataaccess.DataAccess;
import com.elnebex.android.client.sync.SyncronizeService2;
import com.elnebex.android.client.utility.Analytics;
import com.elnebex.android.client.utility.StringUtil;
import com.elnebex.android.client.utility.Utility;

public class SettingsActivity extends AppCompatPreferenceActivity
{

	/**
	 * Reassigned each time the storage dialog opens; the Done button reads its progress to compute
	 * the new capacity.
	 */
	public SeekBar slider;
	private TextView currentText;
	private Dialog dialog;
	/**
	 * Scratch holder for the most recently formatted size string, reused by every summary and
	 * dialog label.
	 */
	private String tmpText = "";
	/**
	 * Lower bound of the slider range, taken from the local usage when the storage dialog opens.
	 */
	private long min_storage_size;
	/**
	 * Upper bound of the slider range, taken from SettingManager's maximum storage size when the
	 * storage dialog opens.
	 */
	private long max_storage_size;
	/**
	 * Kept as a field so the dialog's Done button can refresh this summary after the capacity
	 * changes.
	 */
	private Preference settingCachePref;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//To add preference for this activity
		addPreferencesFromResource(R.xml.preferences);
		// Runs before the preference setup below, whose storage click listener reads the
		// application mode from Configuration.
		Configuration.prepareConfiguration(this);
		//To init setting related properties
		initSettingInfo();
		//Handle listener for storage clicking
		handleStorageClickListener();

		this.setTitle(StringUtil.getString(R.string.setting_menu));
		ActionBar ab = getSupportActionBar();
		ab.show();
		ab.setDisplayUseLogoEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		// The up button arrives in onOptionsItemSelected as android.R.id.home.
		ab.setDisplayHomeAsUpEnabled(true); //enables the up button

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Analytics.registerScreenView(R.string.analytics_screen_settings);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		// Only the home item is handled here; it finishes this activity to go back, and every
		// other item goes to the superclass.
		switch (menuItem.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	private void initSettingInfo()
	{
		// By the time a checkbox's click listener runs, the checkbox has already stored its new
		// checked state here, so the listeners below read the value the user just chose.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		final CheckBoxPreference autoLoginPref = (CheckBoxPreference) findPreference("preferences_autologin");
		autoLoginPref.setChecked(SettingManager.getInstance().getAutoLogin()); // use real one from SM

		autoLoginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Default false is used only if the key was never stored.
				SettingManager.getInstance().setAutoLogin(prefs.getBoolean("preferences_autologin", false));
				return true;
			}
		});

		final CheckBoxPreference autoBackup3g = (CheckBoxPreference) findPreference("preferences_3g_backup");
		autoBackup3g.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Only switching 3G backup on asks for confirmation; switching it off is saved at
				// once in the else branch.
				if (prefs.getBoolean("preferences_3g_backup", false))
				{
					AlertDialog alertDialog = new AlertDialog.Builder(SettingsActivity.this).create();
					alertDialog.setTitle(StringUtil.getString(R.string.three_g_warning_title));
					alertDialog.setMessage(StringUtil.getString(R.string.three_g_warning_message));

					alertDialog.setButton(StringUtil.getString(R.string.ok_button), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// On OK the preference still reads true, so true is saved and the sync
							// service is started if it is not already running.
							SettingManager.getInstance().setAutoBackup3g(prefs.getBoolean("preferences_3g_backup", false));
							SyncronizeService2.startServiceIfNotRunning();
						}
					});

					alertDialog.setButton2(StringUtil.getString(R.string.cancel_button), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Unchecking also stores false in the shared preferences, while
							// SettingManager is left with its previous value.
							autoBackup3g.setChecked(false);
						}
					});
					alertDialog.setCancelable(true);
					// Back or a tap outside is a cancel too
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// Same undo as the Cancel button.
							autoBackup3g.setChecked(false);
						}
					});
					Utility.showDialogSafe(alertDialog);
				}
				else
				{
					SettingManager.getInstance().setAutoBackup3g(prefs.getBoolean("preferences_3g_backup", false));
				}
				return true;
			}
		});

		final CheckBoxPreference autoBackupWifi = (CheckBoxPreference) findPreference("preferences_wifi_backup");
		autoBackupWifi.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Unlike 3G backup, the fallback here is true.
				SettingManager.getInstance().setAutoBackupWifi(prefs.getBoolean("preferences_wifi_backup", true));
				return true;
			}
		});

		final CheckBoxPreference showNotification = (CheckBoxPreference) findPreference("preferences_show_notification");
		showNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Fallback is also true for notifications.
				SettingManager.getInstance().setShowNotification(prefs.getBoolean("preferences_show_notification", true));
				return true;
			}
		});

		Preference usernamePref = findPreference("preferences_username");
		usernamePref.setSummary(SettingManager.getInstance().getUsername());

		Preference languagePref = findPreference("preferences_language");
		languagePref.setSummary(SettingManager.getInstance().getLanguage());
		// The language is shown as a summary only and cannot be selected.
		languagePref.setSelectable(false);

		Preference versionPref = findPreference("preferences_version");
		// For example, version name 2.1 with code 45 shows as 2.1_45, or 2.1_45 devBuild in
		// developer mode.
		versionPref.setSummary(MyApplicationAbstract.APP_VERSION_NAME + "_" + MyApplicationAbstract.APP_VERSION_CODE + 
			(MyApplicationAbstract.DEVELOPER_MODE ? " devBuild" : ""));
		versionPref.setSelectable(false);

		// Group from which link entries are removed when SettingManager has no link for them.
		final	PreferenceGroup pg	= (PreferenceGroup) findPreference("settings_about_key");

		Preference support_link_key = findPreference("support_link_key");
		// A link that StringUtil.trimToNull turns into null means the entry is hidden.
		final String support_link = StringUtil.trimToNull(SettingManager.getInstance().getSupportLink());

		// With both preference and link present, clicking starts an ACTION_VIEW intent for the
		// link; with no link the entry is removed from the group; a missing preference key leaves
		// everything as is. The five link blocks below follow the same pattern.
		if (support_link_key != null && support_link != null) {
			support_link_key.setSelectable(true);
			support_link_key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(support_link));
					startActivity(i);
					return true;
				}
			});
		} else
		if (support_link == null && support_link_key != null) {pg.removePreference(support_link_key);}

		Preference facebook_link_key = findPreference("facebook_link_key");
		// Same pattern as the support link.
		final String facebook_link = StringUtil.trimToNull(SettingManager.getInstance().getFacebookLink());

		if (facebook_link_key != null && facebook_link != null) {
			facebook_link_key.setSelectable(true);
			facebook_link_key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(facebook_link));
					startActivity(i);
					return true;
				}
			});
		} else
		if (facebook_link == null && facebook_link_key != null) {pg.removePreference(facebook_link_key);}

		Preference faq_link_key = findPreference("faq_link_key");
		// Same pattern as the support link.
		final String faq_link = StringUtil.trimToNull(SettingManager.getInstance().getFaqLink());

		if (faq_link_key != null && faq_link != null) {
			faq_link_key.setSelectable(true);
			faq_link_key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(faq_link));
					startActivity(i);
					return true;
				}
			});
		} else
		if (faq_link == null && faq_link_key != null) {pg.removePreference(faq_link_key);}

		Preference homepage_link_key = findPreference("homepage_link_key");
		// Same pattern as the support link.
		final String homepage_link = StringUtil.trimToNull(SettingManager.getInstance().getHomePageLink());

		if (homepage_link_key != null && homepage_link != null) {
			homepage_link_key.setSelectable(true);
			homepage_link_key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(homepage_link));
					startActivity(i);
					return true;
				}
			});
		} else
		if (homepage_link == null && homepage_link_key != null) {pg.removePreference(homepage_link_key);}

		Preference upgrade_link_key = findPreference("upgrade_link_key");
		// Same pattern as the support link.
		final String upgrade_link = StringUtil.trimToNull(SettingManager.getInstance().getUpgradeLink());

		if (upgrade_link_key != null && upgrade_link != null) {
			upgrade_link_key.setSelectable(true);
			upgrade_link_key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(upgrade_link));
					startActivity(i);
					return true;
				}
			});
		} else
		if (upgrade_link == null && upgrade_link_key != null) {pg.removePreference(upgrade_link_key);}

		Preference forum_link_key = findPreference("forum_link_key");
		// Same pattern as the support link.
		final String forum_link = StringUtil.trimToNull(SettingManager.getInstance().getForumLink());

		if (forum_link_key != null && forum_link != null) {
			forum_link_key.setSelectable(true);
			forum_link_key.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(forum_link));
					startActivity(i);
					return true;
				}
			});
		} else
		if (forum_link == null && forum_link_key != null) {pg.removePreference(forum_link_key);}

		Preference freespacePref = findPreference("preferences_free_space_on_jotta");
		// These size summaries are read once when the screen is built; only the capacity summary
		// is refreshed later, by the storage dialog.
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getServerFreeSpace());
		freespacePref.setSummary(tmpText);

		Preference usagePref = findPreference("preferences_used_space_on_jotta");
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getServerUsage());
		usagePref.setSummary(tmpText);

		Preference localCachePref = findPreference("preferences_used_local_file_cache");
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getLocalUsage());
		localCachePref.setSummary(tmpText);

		settingCachePref = findPreference("preferences_max_space_on_device");
		tmpText = Utility.convertToStringRepresentation(SettingManager.getInstance().getLocalStorageCapacity());
		settingCachePref.setSummary(tmpText);
	}

	private void handleStorageClickListener()
	{
		Preference maxSpacePref = findPreference("preferences_max_space_on_device");
		maxSpacePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pref)
			{
				// In browse mode only a message is shown and no slider dialog opens.
				if(Configuration.getModeOfApplication() == ModeOfApplication.BROWSE) {
					String message = StringUtil.getString(R.string.browse_mode_message);
					Utility.getAlertDialog(SettingsActivity.this, message).show();
				} else if (!DataAccess.getInstance().checkSDCardIsMounted()) {
					String message = StringUtil.getString(R.string.browse_mode_message);
					Utility.getAlertDialog(SettingsActivity.this, message).show();
					Configuration.setModeOfApplication(ModeOfApplication.BROWSE);
				} else {
					// A new dialog is built on every click and replaces the fields from the
					// previous one.
					dialog = new Dialog(SettingsActivity.this);
					dialog.setContentView(R.layout.seekbar);
					dialog.setTitle("Storage");
					currentText = (TextView) dialog.findViewById(R.id.storage_current);

					long setting_storage_size = SettingManager.getInstance().getLocalStorageCapacity();
					tmpText = Utility.convertToStringRepresentation(setting_storage_size);
					currentText.setText(tmpText);

					TextView maxText = (TextView) dialog.findViewById(R.id.storage_max);
					max_storage_size = SettingManager.getInstance().getMaxSizeOfStorage();
					tmpText = Utility.convertToStringRepresentation(max_storage_size);
					maxText.setText(tmpText);

					TextView minText = (TextView) dialog.findViewById(R.id.storage_min);
					// The minimum is the space already used locally, so the slider cannot set a
					// capacity below the current usage.
					min_storage_size = SettingManager.getInstance().getLocalUsage();
					tmpText = Utility.convertToStringRepresentation(min_storage_size);
					minText.setText(tmpText);

					// Maps the current capacity to a percentage in long arithmetic with truncating
					// division; for example min 200, max 1200 and setting 700 give (500 * 100) /
					// 1000 = 50.
					long progress = ((setting_storage_size - min_storage_size) * 100) / (max_storage_size - min_storage_size);
					slider = (SeekBar) dialog.findViewById(R.id.slider);
					slider.setProgress((int) progress);
					// Updates the current-size label while the slider moves.
					slider.setOnSeekBarChangeListener(seekBarChangeListener);

					Button btnDone = (Button) dialog.findViewById(R.id.Done);
					btnDone.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View view) {
							// Inverse of the progress mapping above: progress 50 with min 200 and
							// max 1200 gives 200 + (50 * 1000) / 100 = 700. The int progress is
							// multiplied by a long, so the product is computed as a long.
							long newSettingStorage = (min_storage_size + ((slider.getProgress() * (max_storage_size - min_storage_size)) / 100));
							SettingManager.getInstance().setLocalStorageCapacity(newSettingStorage);
							tmpText = Utility.convertToStringRepresentation(newSettingStorage);
							// The summary is updated here because initSettingInfo sets it only
							// once.
							settingCachePref.setSummary(tmpText);
							Utility.dismissDialogSafe(dialog);
						}
					});

					Button btnCancel = (Button) dialog.findViewById(R.id.Cancel);
					btnCancel.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View view) {
							// Closes the dialog without saving, so the slider position is
							// discarded.
							Utility.dismissDialogSafe(dialog);
						}
					});
					Utility.showDialogSafe(dialog);
				}
				return true;
			}
		});
	}

	/**
	 * Shares its formula with the Done button, so the label shows the value Done would store; the
	 * 100L divisor keeps the arithmetic in long.
	 */
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			currentText.setText(Utility.convertToStringRepresentation(min_storage_size
					+ (((progress) * (max_storage_size - min_storage_size)) / 100L)));
		}

		// Only progress changes update the label; starting and stopping a drag need no action.
		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	};

	/**
	 * Only delegates to the default back handling, which finishes the activity.
	 */
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

}
