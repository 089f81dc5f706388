// Stand-in for the data-binding compiler's generated code (not served as a package): the binding
// for layout/activity_update_profile.xml, holding only the views the activity uses.
package io.validate.memberme.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.databinding.DataBindingComponent;

import io.validate.memberme.R;

/**
 * Unlike the generated binding, no static inflate or bind methods exist here, so the activity gets
 * this binding only from DataBinderMapperImpl through DataBindingUtil.
 */
public class ActivityUpdateProfileBinding extends LayoutBinding {
    public final Button btnUpdate;
    public final EditText etCity;
    public final Spinner etCountry;
    public final EditText etCountryCode;
    public final EditText etDateOfBirth;
    public final EditText etEmail;
    public final EditText etFirstName;
    public final EditText etLastName;
    public final EditText etMobile;
    public final EditText etaddress;
    public final EditText etpostalCode;
    public final ImageView icBack;
    public final Spinner spinnerGender;

    public ActivityUpdateProfileBinding(DataBindingComponent component, View root) {
        super(component, root);
        btnUpdate = root.findViewById(R.id.btn_update);
        etCity = root.findViewById(R.id.etCity);
        etCountry = root.findViewById(R.id.etCountry);
        etCountryCode = root.findViewById(R.id.et_country_code);
        etDateOfBirth = root.findViewById(R.id.etDateOfBirth);
        etEmail = root.findViewById(R.id.et_email);
        etFirstName = root.findViewById(R.id.et_first_name);
        etLastName = root.findViewById(R.id.et_last_name);
        etMobile = root.findViewById(R.id.et_mobile);
        etaddress = root.findViewById(R.id.etaddress);
        etpostalCode = root.findViewById(R.id.etpostalCode);
        icBack = root.findViewById(R.id.ic_back);
        spinnerGender = root.findViewById(R.id.spinnerGender);
    }
}
