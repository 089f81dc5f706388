// Stand-in for the data-binding compiler's generated code (not served as a package): the binding
// for layout/activity_forgot.xml, holding only the views the activity uses.
package io.validate.memberme.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import io.validate.memberme.R;

public class ActivityForgotBinding extends LayoutBinding {
    public final EditText etEmail;
    public final ImageView ivBack;
    public final TextView tvLogin;

    public ActivityForgotBinding(DataBindingComponent component, View root) {
        super(component, root);
        etEmail = root.findViewById(R.id.et_email);
        ivBack = root.findViewById(R.id.ivBack);
        tvLogin = root.findViewById(R.id.tvLogin);
    }
}
