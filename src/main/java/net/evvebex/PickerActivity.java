/*
 * Shows a numeric wheel running from 1 to the "number" extra and returns the chosen index together
 * with the caller's "selected_number", unchanged. Cancelling returns RESULT_CANCELED with no data.
 */
package net.evvebex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class PickerActivity extends Activity {
    WheelView wheel;
    int selectedNumber;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main2);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        int number = bundle.getInt("number");
        selectedNumber = bundle.getInt("selected_number");

        wheel = (WheelView) findViewById(R.id.wheelView1);
        // The wheel shows the values 1 to number, but getCurrentItem gives a zero-based index.
        // Picking the value 3 therefore returns 2.
        wheel.setViewAdapter(new NumericWheelAdapter(this, 1, number));
    }

    public void dismissDialog(View v) {
    	
    	setResult(RESULT_CANCELED);
    	this.finish();
    	
    }

    public void manageData(View v) {
    	
    	Intent returnIntent = new Intent();
        int number = wheel.getCurrentItem();
        // newPosition is the wheel index, while oldPosition is the caller's value handed back
        // unchanged.
        returnIntent.putExtra("newPosition",number);
        returnIntent.putExtra("oldPosition",selectedNumber);
        setResult(RESULT_OK,returnIntent);     
        this.finish();
    	
    }
}
