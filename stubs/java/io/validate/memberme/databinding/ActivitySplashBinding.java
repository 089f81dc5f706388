// Stand-in for the data-binding compiler's generated code (not served as a package): the binding
// for layout/activity_splash.xml, holding only the views the activity uses.
package io.validate.memberme.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import io.validate.memberme.R;

public class ActivitySplashBinding extends LayoutBinding {
    public final ImageView ivIcon;

    public ActivitySplashBinding(DataBindingComponent component, View root) {
        super(component, root);
        ivIcon = root.findViewById(R.id.iv_icon);
    }
}
