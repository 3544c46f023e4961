// Google Drive stand-in: the document picker (ACTION_OPEN_DOCUMENT) as it shows the Drive of the
// signed-in account (see LocalDrive): a list of its files, newest first; a tap answers with the
// file's Uri.
package googlestandin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DrivePickerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Google Drive");
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        final List<File> files = account == null ? new ArrayList<File>() : new LocalDrive(this, account.getEmail()).listFiles();
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getParentFile().getName() + "/" + file.getName());

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(files.get(position))));
                finish();
            }
        });
        setContentView(list);
    }
}
