/*
 * Gates entry to the app's main screen on three runtime permissions and two special settings. The
 * runtime permissions are external storage write, audio recording and contacts read. The special
 * settings are writing system settings and drawing overlays. Two badges show how many are still
 * missing: normalCountButton counts denied runtime permissions through refreshDeniedCount, and
 * swipeCountButton counts missing special settings as "1" or "2". set1Button asks for the runtime
 * batch (request 777), set2Button opens one system settings screen per click (666 for write
 * settings, then 888 for overlays), and a permanent denial leads to app details settings under
 * 444. The flags storageGranted, settingsGranted and overlayGranted are shared by every callback,
 * and the start button proceeds only when storageGranted and settingsGranted are both true.
 */
package com.teldavan.musiccutter.activitys;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.teldavan.musiccutter.R;

public class PermissionRequireActivi extends AppCompatActivity implements View.OnClickListener {

    /**
     * Number of entries in permissions that were not granted at the last refreshDeniedCount call;
     * shown on normalCountButton.
     */
    int deniedCount;
    /**
     * Requested together under code 777; the order matters because onRequestPermissionsResult and
     * the 444 result read entries by position, with index 0 being write storage.
     */
    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
    /**
     * True only when every entry of permissions is granted, not just storage; set by
     * refreshDeniedCount and by the 444 result.
     */
    boolean storageGranted = false;
    /**
     * Below API 23, checkSettingsPermissions sets this and overlayGranted to true without checking
     * anything.
     */
    boolean settingsGranted = false;
    boolean overlayGranted = false;
    Button set1Button;
    Button set2Button;
    Button startButton;
    /**
     * Badge views: normalCountButton shows deniedCount and swipeCountButton the number of missing
     * special settings; bindViews gives neither a click listener.
     */
    Button normalCountButton;
    Button swipeCountButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_permission_requ);
        // Must run first: refreshDeniedCount, reached through requestPermissions(false), writes to
        // the buttons and would dereference null fields otherwise.
        bindViews();
        // With false nothing is requested; only deniedCount, storageGranted and the badge are
        // refreshed.
        requestPermissions(false);
        // Read-only here, filling settingsGranted and overlayGranted for the badge logic below.
        checkSettingsPermissions(false);
        if (!storageGranted) {
            normalCountButton.setVisibility(View.VISIBLE);

        } else {
            normalCountButton.setVisibility(View.GONE);
        }
        // The badge counts missing special settings: one of the two missing shows "1", both
        // missing show "2", and with both granted it is hidden; the 666 and 888 results repeat
        // this rule.
        if (!settingsGranted || !overlayGranted) {
            swipeCountButton.setVisibility(View.VISIBLE);
            if (!overlayGranted && settingsGranted) {
                swipeCountButton.setText("1");
            } else if (overlayGranted && !settingsGranted) {
                swipeCountButton.setText("1");
            } else if (!overlayGranted && !settingsGranted) {
                swipeCountButton.setText("2");
            }
        } else {
            swipeCountButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads both special-setting grants and, when needRequest is true, opens at most one settings
     * screen: the write-settings screen (666) while that grant is missing, otherwise the overlay
     * screen (888). A user with neither grant therefore needs two clicks on set2Button. This
     * method only ever raises settingsGranted; the 666 result is where it can fall back to false.
     */
    private void checkSettingsPermissions(boolean needRequest) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                settingsGranted = true;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getBaseContext())) {
                    overlayGranted = false;
                } else {
                    overlayGranted = true;
                }
            } else {
                overlayGranted = true;
            }
            if (!settingsGranted && needRequest) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 666);
            } else if (settingsGranted && needRequest && !overlayGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getBaseContext())) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 888);
                } else {
                    overlayGranted = true;
                }
            }
            // Only the text changes here; the blue color and the hiding of the badge are done in
            // onActivityResult.
            if (settingsGranted && overlayGranted) {
                set2Button.setText(R.string.require_permission_10);
            }
        } else {
            settingsGranted = true;
            overlayGranted = true;
        }
    }

    /**
     * With needCheck false it only refreshes the count. With true it asks for all three
     * permissions under 777, but only while storageGranted is false, so after every grant a click
     * does nothing but log.
     */
    private void requestPermissions(boolean needCheck) {
        if (!needCheck) {
            refreshDeniedCount();
        }
        if (!storageGranted && needCheck) {
            ActivityCompat.requestPermissions(this, permissions, 777);
        }
        Log.d("xxxxx", "numberPasfonDenied: " + deniedCount);
    }

    /**
     * Recounts denied entries from the live grant state. Example: storage granted, recording and
     * contacts denied gives deniedCount 2, badge "2" and storageGranted false. All granted gives
     * 0, sets set1Button to the require_permission_10 text in blue and hides the badge.
     */
    private void refreshDeniedCount() {
        deniedCount = 0;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                deniedCount++;
                // The badge is updated on each denial inside the loop, and the final value is
                // written again after the loop.
                normalCountButton.setText(deniedCount + "");
                normalCountButton.setVisibility(View.VISIBLE);
            }
        }
        if (deniedCount == 0) {
            storageGranted = true;
            set1Button.setText(R.string.require_permission_10);
            set1Button.setTextColor(Color.BLUE);
            normalCountButton.setVisibility(View.GONE);
            // The return skips the denied-path updates below.
            return;
        }
        storageGranted = false;
        normalCountButton.setText(deniedCount + "");
        normalCountButton.setVisibility(View.VISIBLE);
    }

    private void bindViews() {
        this.set1Button = findViewById(R.id.btSet1RequirePermission);
        this.set2Button = findViewById(R.id.btSet2RequirePermission);
        this.startButton = findViewById(R.id.btStartRequirePermission);
        this.swipeCountButton = findViewById(R.id.btNumbeasfasfonSwipe);
        this.normalCountButton = findViewById(R.id.btNumbeasfasfonNormal);
        this.set1Button.setOnClickListener(this);
        this.set2Button.setOnClickListener(this);
        this.startButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSet1RequirePermission:
                requestPermissions(true);
                return;
            case R.id.btSet2RequirePermission:
                checkSettingsPermissions(true);
                return;
            case R.id.btStartRequirePermission:
                // The overlay grant is not needed to start; only the runtime batch and the
                // write-settings grant are.
                if (storageGranted && settingsGranted) {
                    startActivity(new Intent(this, ContenShowtActivity.class));
                    // finish removes this screen so that Back from the content screen does not
                    // come back here.
                    finish();
                    SplashScreenActivi.showInterstitial();
                    return;
                }
                // Otherwise a dialog says that permissions are still missing; its only button just
                // closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.require_permission_9);
                builder.setPositiveButton(R.string.require_permission_10, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
                return;
            default:
                return;
        }
    }

    /**
     * Handles the returns from the settings screens this activity opens. onResume runs right after
     * this callback, so its refreshDeniedCount recomputes storageGranted from all three
     * permissions, whatever the 444 branch set.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int storagePermision;
        if (requestCode == 444) {
            Log.d("xxxx", "result: PERMISSION_STORAGE");
            // Only the first entry, write storage, is checked here.
            storagePermision = ContextCompat.checkSelfPermission(this, permissions[0]);
            if (storagePermision == PackageManager.PERMISSION_GRANTED) {
                storageGranted = true;
                set1Button.setText(R.string.require_permission_10);
                set1Button.setTextColor(Color.BLUE);
                normalCountButton.setVisibility(View.GONE);
            }
        }
        if (requestCode == 888) {
            Log.d("xxxx", "result: PERMISSION_DRAW_ON_APP");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getBaseContext())) {
                    overlayGranted = false;
                } else {
                    overlayGranted = true;
                }
                // Same badge rule as in onCreate; when both are granted, set2Button is also marked
                // blue and the badge is hidden.
                if (!settingsGranted || !overlayGranted) {
                    swipeCountButton.setVisibility(View.VISIBLE);
                    if (!overlayGranted && settingsGranted) {
                        swipeCountButton.setText("1");
                    } else if (overlayGranted && !settingsGranted) {
                        swipeCountButton.setText("1");
                    } else if (!overlayGranted && !settingsGranted) {
                        swipeCountButton.setText("2");
                    }
                } else {
                    set2Button.setText(R.string.require_permission_10);
                    set2Button.setTextColor(Color.BLUE);
                    swipeCountButton.setVisibility(View.GONE);
                }
            }
        }
        if (requestCode == 666) {
            Log.d("xxxx", "result: PERMISSION_WRITE_SETTING");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Unlike checkSettingsPermissions, this branch can also clear settingsGranted when
                // the user left the switch off.
                if (Settings.System.canWrite(this)) {
                    settingsGranted = true;
                } else {
                    settingsGranted = false;
                }
                if (!settingsGranted || !overlayGranted) {
                    swipeCountButton.setVisibility(View.VISIBLE);
                    if (!overlayGranted && settingsGranted) {
                        swipeCountButton.setText("1");
                    } else if (overlayGranted && !settingsGranted) {
                        swipeCountButton.setText("1");
                    } else if (!overlayGranted && !settingsGranted) {
                        swipeCountButton.setText("2");
                    }
                } else {
                    set2Button.setText(R.string.require_permission_10);
                    set2Button.setTextColor(Color.BLUE);
                    swipeCountButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Result of the 777 batch. The loop visits each returned permission by index. For each one
     * denied on API 23+, it shows a short toast when a rationale is due. Otherwise, as after the
     * user chose not to be asked again, it shows a dialog that opens this app's details settings
     * under 444. Several denied entries can therefore stack several dialogs. The parameter
     * permissions hides the field of the same name.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean showRationale;
        AlertDialog.Builder builder;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 777) {
            boolean granted;
            int i = 0;
            while (i < permissions.length) {
                if (i == 0) {
                    Log.d("xxxxx", permissions[0]);
                    granted = false;
                    // grantResults can be empty when the request was interrupted, and then the
                    // entry is treated as denied.
                    if (grantResults.length > 0) {
                        granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    }
                    // The dialog branches run only on API 23 and above.
                    if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(permissions[0]);
                        Log.d("xxxxx", "showRationale: " + showRationale);
                        if (showRationale) {
                            Toast.makeText(this, R.string.permisstion, Toast.LENGTH_SHORT).show();
                        } else {
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.request_permission);
                            builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", PermissionRequireActivi.this.getPackageName(), null));
                                    // The 444 return goes to onActivityResult, and onResume
                                    // recounts everything afterwards.
                                    PermissionRequireActivi.this.startActivityForResult(intent, 444);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                    Log.d("xxxx", "numberPasfonDenied :" + deniedCount);
                }
                // Same handling as index 0, for the recording permission.
                if (i == 1) {
                    Log.d("xxxxx", permissions[1]);
                    granted = false;
                    if (grantResults.length > 0) {
                        granted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    }
                    if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(permissions[1]);
                        Log.d("xxxxx", "showRationale: " + showRationale);
                        if (showRationale) {
                            Toast.makeText(this, R.string.permisstion, Toast.LENGTH_SHORT).show();
                        } else {
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.request_permission);
                            builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", PermissionRequireActivi.this.getPackageName(), null));
                                    PermissionRequireActivi.this.startActivityForResult(intent, 444);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                    Log.d("xxxx", "numberPasfonDenied :" + deniedCount);
                }
                // Same handling again, for the contacts permission.
                if (i == 2) {
                    Log.d("xxxxx", permissions[2]);
                    granted = false;
                    if (grantResults.length > 0) {
                        granted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    }
                    if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showRationale = shouldShowRequestPermissionRationale(permissions[2]);
                        Log.d("xxxxx", "showRationale: " + showRationale);
                        if (showRationale) {
                            Toast.makeText(this, R.string.permisstion, Toast.LENGTH_SHORT).show();
                        } else {
                            builder = new AlertDialog.Builder(this);
                            builder.setTitle(R.string.request_permission);
                            builder.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", PermissionRequireActivi.this.getPackageName(), null));
                                    PermissionRequireActivi.this.startActivityForResult(intent, 444);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }
                    Log.d("xxxx", "numberPasfonDenied :" + deniedCount);
                }
                // Recounts after every index, so the badge and storageGranted match the real
                // grants once the loop ends.
                refreshDeniedCount();
                i++;
            }
        }
    }

    /**
     * Grants can change outside this activity, in the system settings or while it was in the
     * background, so the count is refreshed each time it comes to the front.
     */
    protected void onResume() {
        super.onResume();
        refreshDeniedCount();
    }

    protected void onDestroy() {
        super.onDestroy();
        try {
            // Any exception here is caught and printed, so teardown goes on.
            this.swipeCountButton.clearAnimation();
            this.normalCountButton.clearAnimation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
