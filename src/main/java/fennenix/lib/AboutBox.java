package fennenix.lib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * Shows itself from the constructor; callers do not call show().
 */
public class AboutBox extends Dialog {
    Handler handler = new Handler();
	Random random = new Random();
	int degrees = 0;

	/** AboutBox() makes a simple dialog box with an image, name and version information

	@param context is self-explanatory
	@param appName is the name of the app for display purposes
	@param version is the application version information
	*/
	public AboutBox(Context context, String appName, String version) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		final KLayout layout = new KLayout(context,"V");

		layout.setBackgroundColor(Color.DKGRAY);

		ImageView iv = new ImageView(context);
		iv.setImageResource(R.drawable.kaimanasoftware);
		TextView tv = new TextView(context);
		tv.setText("\n" + appName + "\nVersion: " + version + "\n");
		tv.setTextColor(Color.WHITE);
		Button b = new Button(context);
		b.setText("close");
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) { dismiss(); }
		});
		// Ids 73, 84 and 66 are set here and used as anchors by the BELOW rules, so each anchor
		// must match an earlier view's id. The non-zero 63 acts as true for the boolean
		// CENTER_HORIZONTAL rule.
		addView(layout, iv, 73, new int[]{RelativeLayout.CENTER_HORIZONTAL, 63});
		addView(layout, tv, 84, new int[]{RelativeLayout.BELOW, 73, RelativeLayout.CENTER_HORIZONTAL, 63});
		addView(layout, b, 66, new int[]{RelativeLayout.BELOW, 84, RelativeLayout.CENTER_HORIZONTAL, 63});

		// Reschedules itself every 100 ms while the box shows, incrementing degrees and redrawing
		// the layout on each tick.
		final Runnable animation = new Runnable() {
			public void run() {
				degrees++;
				layout.invalidate();
				if (isShowing()) handler.postDelayed(this, 100);
			}
		};

		handler.postDelayed(animation,200); // start animation a little later

		setContentView(layout);
		show();
	}

	// helper function
	private void addView(RelativeLayout rl, View view, int id) {
		addView(rl, view, id, null);
	}

	// helper function
	private void addView(RelativeLayout rl, View view, int id, int[] rules) {
		view.setId(id);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// rules must have even length: each verb is followed by its anchor id or value.
		if (rules!=null) for (int i=0; i<rules.length; i+=2) lp.addRule(rules[i], rules[i+1]);
		rl.addView(view, lp);
	}
}
