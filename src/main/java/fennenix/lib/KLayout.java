package fennenix.lib;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The layout that AboutBox arranges its views in.
 */
public class KLayout extends RelativeLayout {
	public KLayout(Context context, String style) { super(context); }
}
