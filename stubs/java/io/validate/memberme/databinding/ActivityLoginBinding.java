// Stand-in for the data-binding compiler's generated code (not served as a package): the binding
// for layout/activity_login.xml, holding only the views the activity uses.
package io.validate.memberme.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import io.validate.memberme.R;

/**
 * Unlike the generated binding, this class has no static inflate or bind methods, so it is built
 * only through DataBinderMapperImpl.
 */
public class ActivityLoginBinding extends LayoutBinding {
    public final Button btnLogin;
    public final CheckBox chkRememberPwd;
    public final EditText etEmail;
    public final EditText etPassword;
    public final ImageView logo;
    public final Button register;
    public final TextView tvForgotPassword;

    public ActivityLoginBinding(DataBindingComponent component, View root) {
        super(component, root);
        btnLogin = root.findViewById(R.id.btn_login);
        chkRememberPwd = root.findViewById(R.id.chkRememberPwd);
        etEmail = root.findViewById(R.id.et_email);
        etPassword = root.findViewById(R.id.et_password);
        logo = root.findViewById(R.id.logo);
        register = root.findViewById(R.id.register);
        tvForgotPassword = root.findViewById(R.id.tv_forgot_password);
    }
}
