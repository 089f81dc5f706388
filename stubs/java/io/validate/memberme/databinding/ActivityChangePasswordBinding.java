// Stand-in for the data-binding compiler's generated code (not served as a package): the binding
// for layout/activity_change_password.xml, holding only the views the activity uses.
package io.validate.memberme.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import io.validate.memberme.R;

public class ActivityChangePasswordBinding extends LayoutBinding {
    public final Button btnUpdate;
    public final EditText etNewPassword;
    public final EditText etNewPasswordConfirm;
    public final EditText etOldPassword;
    public final ImageView icBack;

    public ActivityChangePasswordBinding(DataBindingComponent component, View root) {
        super(component, root);
        btnUpdate = root.findViewById(R.id.btn_update);
        etNewPassword = root.findViewById(R.id.et_new_password);
        etNewPasswordConfirm = root.findViewById(R.id.et_new_password_confirm);
        etOldPassword = root.findViewById(R.id.et_old_password);
        icBack = root.findViewById(R.id.ic_back);
    }
}
