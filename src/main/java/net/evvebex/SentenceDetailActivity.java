/*
 * A dialog that returns the typed sentence title to its caller as the "title" extra, always with
 * RESULT_OK.
 */
package net.evvebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class SentenceDetailActivity extends Activity {
    /**
     * Starts empty, so dismissing without manageData returns "", which the caller treats as "keep
     * the old name".
     */
    String title = "";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_sentence_title_dialog);
    }

    public void dismissDialog(View v){
        Intent intent=new Intent();
        intent.putExtra("title", title);
        setResult(Activity.RESULT_OK,intent);

        finish();
    }

    public void manageData(View v){
        // Reads the text field before closing through dismissDialog, which returns it.
        title = ((EditText) findViewById(R.id.sentenceTitleSetter)).getText().toString();
        dismissDialog(null);
    }
}
