// Stand-in for the data-binding compiler's generated code (not served as a package): the binding
// for layout/activity_register.xml, holding only the views the activity uses.
package io.validate.memberme.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import io.validate.memberme.R;

/**
 * Has no static inflate or bind methods, which the generated binding offers, so it is built only
 * through DataBinderMapperImpl.
 */
public class ActivityRegisterBinding extends LayoutBinding {
    public final Button btnRegister;
    public final EditText etConfirmPassword;
    public final EditText etEmail;
    public final EditText etFirstname;
    public final EditText etLastName;
    public final EditText etPassword;
    public final ImageView icBack;

    public ActivityRegisterBinding(DataBindingComponent component, View root) {
        super(component, root);
        btnRegister = root.findViewById(R.id.btn_register);
        etConfirmPassword = root.findViewById(R.id.et_confirm_password);
        etEmail = root.findViewById(R.id.et_email);
        etFirstname = root.findViewById(R.id.et_firstname);
        etLastName = root.findViewById(R.id.et_last_name);
        etPassword = root.findViewById(R.id.et_password);
        icBack = root.findViewById(R.id.ic_back);
    }
}
