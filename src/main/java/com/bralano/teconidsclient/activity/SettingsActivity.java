/*
 * Settings screen that hosts a PreferenceFragmentCompat inflated from settings_preferences, with
 * initView attaching a click or change listener to each preference key. Listeners open other
 * screens (system settings, VirtualPhotoActivity with qr_mode 0, 1 or 2, ClockActivity), show
 * device info, trigger an update check, or delete program and cache directories through the static
 * clearProgram. Changing the server URL disconnects the default WebSocket manager and starts
 * MainActivity, whose onStart reconnects any manager that is not connected. Back finishes this
 * screen and starts MainActivity, which finishes itself on pause, so moving between the two
 * screens creates a fresh MainActivity.
 */
package com.bralano.teconidsclient.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.bralano.teconidsclient.AppUpDater;
import com.bralano.teconidsclient.GlobalInfo;
import com.bralano.teconidsclient.PathSetter;
import com.bralano.teconidsclient.R;
import com.bralano.teconidsclient.Utils;
import com.zhangke.websocket.WebSocketHandler;
import com.zhangke.websocket.WebSocketManager;

import java.io.File;
import java.util.Objects;

public class SettingsActivity extends AppCompatActivity {
    /**
     * Static so that the static clearProgram can log with it too.
     */
    private static String TAG = GlobalInfo.TAG;
    private Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // The fragment is replaced on every onCreate, including after recreation, so a restored
        // fragment instance is swapped for a new one.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled without calling super: this activity is finished explicitly and
        // MainActivity is started. Returning false for this key means the default back handling in
        // super never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            Intent i_mainActivity = new Intent(mContext, MainActivity.class);
            startActivity(i_mainActivity);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Static nested class, so the framework can recreate the fragment without an outer activity
     * instance.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Preferences must be inflated before initView, because findPreference only finds keys
            // that are already in the hierarchy.
            setPreferencesFromResource(R.xml.settings_preferences, rootKey);
            initView();
        }


        private void initView() {
            // Each key looked up in initView must exist in settings_preferences, since the result
            // is used without a null check.
            Preference preference = findPreference("client_info");
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showInfoList();
                    // Returning false marks the click as not handled, so the preference's default
                    // click behaviour still runs.
                    return false;
                }
            });

            SwitchPreferenceCompat boot_player = findPreference("boot_player");
            boot_player.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the switch's new Boolean; the value is also written through
                    // SharedPreferenceUtil under the same key, and returning true lets the switch
                    // store its own state.
                    if (newValue.equals(true)) {
                        Utils.SharedPreferenceUtil.putBoolean(preference.getContext(), "boot_player", true);
                    } else {
                        Utils.SharedPreferenceUtil.putBoolean(preference.getContext(), "boot_player", false);
                    }
                    return true;
                }
            });


            SwitchPreferenceCompat time_start_player_position = findPreference("time_start_player_position");
            time_start_player_position.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only turning the switch on shows a toast; returning true still saves the new
                    // state either way.
                    if (newValue.equals(true)) {
                        Toast.makeText(preference.getContext(),"开发中...",Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });

            SwitchPreferenceCompat auto_play_usb = findPreference("auto_play_usb");
            auto_play_usb.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue.equals(true)) {
                        // Enabling shows the Utips string as a long toast; the switch state is
                        // saved as usual.
                        Toast.makeText(preference.getContext(),R.string.Utips,Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });

            Preference preference_clear_program = findPreference("clear_program");
            preference_clear_program.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "清理");
                    showClearType();
                    return false;
                }
            });

            Preference to_sys_setting = findPreference("to_sys_setting");
            to_sys_setting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "系统设置");
                    Intent intent = new Intent(Settings.ACTION_SETTINGS);
                    startActivity(intent);
                    return false;
                }
            });

            // Server URL field, stored under the same key MainActivity reads when reconnecting.
            EditTextPreference editTextPreference = findPreference("default_server_url");
            editTextPreference.
                    setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            Log.d(TAG, "editTextPreference onPreferenceChange: " + newValue);
                            WebSocketManager manager = WebSocketHandler.getDefault();
                            if(manager != null) {
                                // Disconnecting first makes MainActivity's onStart find the
                                // manager not connected, so it reconnects with the stored URL. The
                                // new value is persisted only after this listener returns true,
                                // and the launched MainActivity starts after this callback
                                // returns. When there is no manager, the value is saved but
                                // nothing is restarted.
                                manager.disConnect();
                                Utils.SysUtils.delayBy(2000);
                                startActivity(new Intent(preference.getContext(), MainActivity.class));
                            }
                            return true;
                        }
                    });
            editTextPreference.setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // Single-line input keeps Enter from inserting a line break into the URL.
                    editText.setSingleLine();
                }
            });



            Preference to_virtual_photo_album = findPreference("to_virtual_photo_album");
            to_virtual_photo_album.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "show applet_qr");
                    Intent i_photo = new Intent(preference.getContext(), VirtualPhotoActivity.class);
                    // The three VirtualPhotoActivity entries differ only in the qr_mode extra: 0
                    // here, 1 for show_applet_qr and 2 for show_bind_qr.
                    i_photo.putExtra("qr_mode", 0);
                    startActivity(i_photo);
                    return false;
                }
            });
            Preference clear_photo_album = findPreference("clear_photo_album");
            clear_photo_album.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "clear photo album");
                    // Only the in-memory list in GlobalInfo is emptied; clear leaves it empty, so
                    // the check below passes and the toast is shown.
                    GlobalInfo.photo_array_list.clear();
                    if (GlobalInfo.photo_array_list.isEmpty()) {
                        Toast.makeText(preference.getContext(), "已清理", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });


            Preference show_applet_qr = findPreference("show_applet_qr");
            show_applet_qr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "show applet_qr");
                    Intent i_photo = new Intent(preference.getContext(), VirtualPhotoActivity.class);
                    i_photo.putExtra("qr_mode", 1);
                    startActivity(i_photo);
                    return false;
                }
            });
            Preference show_bind_qr = findPreference("show_bind_qr");
            show_bind_qr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "show QR");
                    Intent i_photo = new Intent(preference.getContext(), VirtualPhotoActivity.class);
                    i_photo.putExtra("qr_mode", 2);
                    startActivity(i_photo);
                    return false;
                }
            });

            Preference to_clock_view = findPreference("to_clock_view");
            to_clock_view.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Log.d(TAG, "to clock view");
                    Intent i_clock = new Intent(preference.getContext(), ClockActivity.class);
                    startActivity(i_clock);
                    return false;
                }
            });
            Preference preference_check_update = findPreference("check_update");
            preference_check_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The update request is started first, then a loading dialog is shown on the
                    // same context.
                    AppUpDater updater = new AppUpDater(preference.getContext());
                    updater.sendRequestWithOkHttp();
                    Utils.MyDialog.showLoadingDialog(preference.getContext(), "正在请求...", true);
                    return false;
                }
            });
        }

        private void showInfoList() {
            // requireNonNull throws at once if the fragment is no longer attached to a context.
            String Resolution = "分辨率：\t" + Utils.SysUtils.SysInfo.getResolution(Objects.requireNonNull(getContext()));
            String MemoryInfo = "存储空间：\t" + Utils.SysUtils.SysInfo.getMemoryInfo();
            String EthMACAddress = "有线MAC地址:\t" + Utils.SysUtils.SysInfo.getLocalEthernetMacAddress();
            String IPAddress = "IP地址:\t" + Utils.SysUtils.SysInfo.getIpAddress(Objects.requireNonNull(getContext()));
            String MyVersionName = "版本号:\tV" + Utils.SysUtils.SysInfo.getMyVersionName(getContext());
            // The order of this array is the order of the rows in the dialog.
            final String[] items = {Resolution, MemoryInfo, EthMACAddress, IPAddress, MyVersionName};

            AlertDialog.Builder listDialog =
                    new AlertDialog.Builder(getContext())
                            .setIcon(R.mipmap.icon)
                            .setTitle(R.string.client_info)
                            .setItems(items, new DialogInterface.OnClickListener() {
                                // The listener is empty, so choosing a row only dismisses the
                                // dialog.
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
            listDialog.create().show();
        }

        private void showClearType() {
            String server = "来自服务器的节目";
            String usb = "来自U盘的节目";
            String cache = "下载缓存";
            final String[] items = {server, usb, cache};

            AlertDialog.Builder listDialog =
                    new AlertDialog.Builder(getContext())
                            .setIcon(R.mipmap.icon)
                            .setTitle("选择清理：")
                            .setItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // which is the row index in items, and it matches
                                    // clearProgram's path_type: 0 is server programs, 1 is USB
                                    // programs, 2 is the download cache.
                                    switch (which) {
                                        case 0:
                                            clearProgram(0, getContext());
                                            break;
                                        case 1:
                                            clearProgram(1, getContext());
                                            break;
                                        case 2:
                                            clearProgram(2, getContext());
                                            break;
                                    }
                                }
                            });
            listDialog.create().show();
        }


    }

    /**
     * 删除节目
     *
     * @param path_type 0：来自服务器下载的节目；1：来自U盘拷贝的节目,2:清理下载缓存
     */
    private static void clearProgram(int path_type, Context mContext) {
        // Values other than 0, 1 and 2 return before any path is built or any file is touched.
        String program_path = "";
        switch (path_type) {
            case 0:
                program_path = new PathSetter().getServerProgramPath(mContext);
                break;
            case 1:
                program_path = new PathSetter().getUsbProgramPath(mContext);
                break;
            case 2:
                program_path = new PathSetter().getDownLoadPath(mContext);
                break;
            default:
                return;
        }
        Log.d(TAG, "clearProgram: path:" + program_path + ",witch:" + path_type);
        File file = new File(program_path);
        // Nothing is deleted unless the path exists and is a directory. A path with no parent,
        // such as the filesystem root or a one-segment relative path, is also refused, so the root
        // directory is never passed to deleteFile.
        if (!file.exists() || !file.isDirectory() || file.getParent() == null) {
            Toast.makeText(mContext, R.string.no_need_to_clear, Toast.LENGTH_SHORT).show();
        } else {
            File f = new File(program_path);
            // The toast reports only the boolean from deleteFile: success or failure, with no
            // detail on which files remain.
            if (Utils.FileOperations.deleteFile(f)) {
                Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, R.string.delete_failed, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
