// Google Sign-In stand-in: the sign-in screen. It shows nothing and answers at once: the
// requested account when it is one of the stand-in's "accounts" setting (see LocalDrive), else
// the first of them, which becomes the signed-in account; with no accounts set, the sign-in is
// cancelled.
package googlestandin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

public class SignInActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "authAccount";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String setting = LocalDrive.settings(this).getString(LocalDrive.KEY_ACCOUNTS, "").trim();
        List<String> accounts = Arrays.asList(setting.split("\\s*,\\s*"));
        String requested = getIntent().getStringExtra(EXTRA_ACCOUNT);
        String account = accounts.contains(requested) ? requested : accounts.get(0);
        if (account.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            LocalDrive.settings(this).edit().putString(LocalDrive.KEY_SIGNED_IN, account).apply();
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, account));
        }
        finish();
    }
}
