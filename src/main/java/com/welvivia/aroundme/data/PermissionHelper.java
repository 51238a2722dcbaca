/*
 * Checks Android runtime permissions for contacts, storage, camera, location, phone state and
 * microphone, and may ask for those that are missing. Every method returns true when the
 * permission is already granted or the device runs below API 23 (M), where permissions are granted
 * at install time. Most requests go through a FeedDialogs info dialog whose confirm callback calls
 * Activity.requestPermissions, while the camera and phone-state checks request directly. The
 * user's answer arrives later in the Activity's onRequestPermissionsResult with the request code,
 * so false means "not granted yet", not "denied".
 */
package com.welvivia.aroundme.data;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.welvivia.aroundme.FeedDialogs;
import com.welvivia.aroundme.R;
import com.welvivia.aroundme.OtherClasses.callbacks.ExtendedStringListener;

@SuppressWarnings("ALL")
public class PermissionHelper {

    /**
     * Request codes handed to requestPermissions so the Activity can tell which request a result
     * belongs to.
     */
    public static int PHONE_PERMISSION_REQUEST = 9871;
    public static int STORAGE_PERMISSION_REQUEST = 9876;

    /**
     * The dialog appears only when the Context is an Activity. Otherwise the method just returns
     * false. It returns false at once while the dialog is still showing.
     */
    public static boolean checkContactsPermission(final Context c) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (c.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (c instanceof Activity)
                    FeedDialogs.showInfoDialog(c, 3, c.getString(R.string.need_contacts_permission), c.getString(R.string.require_permissions), null, new ExtendedStringListener() {
                        @Override
                        public void onStringSelected(String item) {
                            ((Activity) c).requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 9874);
                        }

                        @Override
                        public void onStringChanged(String text) {

                        }

                    });
                return false;

            } else {
                return true;
            }
        }
        return true;
    }

    public static boolean checkStoragePermission(final Context c) {

        return requestStoragePermission(c, STORAGE_PERMISSION_REQUEST, true);
    }


    /**
     * Both read and write external storage must be granted for true. With askNow false, or a
     * non-Activity Context, it only checks and shows nothing. requestCode is returned with the
     * result.
     */
    static public boolean requestStoragePermission(final Context c, final int requestCode, boolean askNow) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (c.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || c.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {


                if (c instanceof Activity && askNow) {
                    FeedDialogs.showInfoDialog(c, 3, c.getString(R.string.need_storage_permission), c.getString(R.string.require_permissions), null, new ExtendedStringListener() {
                        @Override
                        public void onStringSelected(String item) {
                            ((Activity) c).requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                        }

                        @Override
                        public void onStringChanged(String text) {

                        }
                    });
                }
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    static public boolean checkStoragePermissionWithRequest(final Context c, boolean askNow) {

        return requestStoragePermission(c, STORAGE_PERMISSION_REQUEST, askNow);
    }


    static public boolean checkCameraPermission(final Context iContext) {

        return requestCameraPermission(iContext, 9877, true);
    }


    /**
     * A null requestCode falls back to 9877. No explanation dialog is shown before the system
     * prompt.
     */
    public static boolean requestCameraPermission(final Context iContext, Integer requestCode, boolean askNow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (iContext.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                if (askNow && iContext instanceof Activity) {
                    ((Activity) iContext).requestPermissions(new String[]{Manifest.permission.CAMERA}, requestCode != null ? requestCode : 9877);
                }

                return false;
            } else {
                return true;
            }
        }
        return true;
    }


    public static boolean checkCameraPermissionWithRequest(final Context iContext, boolean askNow) {

        return requestCameraPermission(iContext, 9877, askNow);
    }

    /**
     * Either location permission missing gives false. The dialog is shown for any Context, but the
     * confirm callback requests permissions only when the Context is an Activity. A null
     * requestCode falls back to 9875.
     */
    public static boolean checkLocationPermission(final Context iContext, final Integer requestCode) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if ((iContext != null && iContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || (iContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))) {
                FeedDialogs.showInfoDialog(iContext, 3, iContext.getString(R.string.need_location_permission), iContext.getString(R.string.require_permissions), null, new ExtendedStringListener() {
                    @Override
                    public void onStringSelected(String item) {
                        if (iContext instanceof Activity) {
                            ((Activity) iContext).requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode != null ? requestCode : 9875);
                        }
                    }

                    @Override
                    public void onStringChanged(String text) {

                    }

                });
                return false;
            } else {
                return true;
            }


        }
        return true;


    }

    /**
     * On API 26 (O) and above READ_PHONE_NUMBERS must also be granted. Both permissions are
     * requested straight away, without a dialog, using PHONE_PERMISSION_REQUEST.
     */
    public static boolean checkPhoneStatePermission(Activity c) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (c.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                    || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && c.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)) {
                c.requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.READ_PHONE_STATE}, PHONE_PERMISSION_REQUEST);

                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    static public boolean checkMicrophonePermission(final Context iContext) {

        return checkMicrophonePermissionWithRequest(iContext, true);
    }

    /**
     * With askNow false, or a non-Activity Context, it only checks and returns false when
     * RECORD_AUDIO is not granted.
     */
    public static boolean checkMicrophonePermissionWithRequest(final Context iContext, boolean askNow) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (iContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

                if (iContext instanceof Activity && askNow) {
                    FeedDialogs.showInfoDialog(iContext, 3, iContext.getString(R.string.need_microphone_permission), iContext.getString(R.string.require_permissions), null, new ExtendedStringListener() {
                        @Override
                        public void onStringSelected(String item) {
                            if (iContext instanceof Activity) {
                                ((Activity) iContext).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 9874);
                            }
                        }

                        @Override
                        public void onStringChanged(String text) {

                        }

                    });
                }

                return false;
            } else {
                return true;
            }
        }
        return true;
    }

}
