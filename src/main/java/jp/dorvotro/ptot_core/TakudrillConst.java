package jp.dorvotro.ptot_core;

import android.content.Context;

/**
 * The mobile backend's keys, read from the settings mobile_backend_application_key and
 * mobile_backend_client_key.
 */
public class TakudrillConst {

    public final String MOBILE_BACKEND_APPLICATION_KEY;
    public final String MOBILE_BACKEND_CLIENT_KEY;

    public TakudrillConst(Context context) {
        // Both keys are read once, when the object is built, and the fields are final.
        MOBILE_BACKEND_APPLICATION_KEY = context.getString(R.string.mobile_backend_application_key);
        MOBILE_BACKEND_CLIENT_KEY = context.getString(R.string.mobile_backend_client_key);
    }
}
