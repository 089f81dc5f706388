// Stand-in for the data-binding compiler's generated code (not served as a package): maps this
// app's data-binding layouts to their hand-written binding classes; DataBindingUtil loads it by name.
package androidx.databinding;

import android.view.View;

import io.validate.memberme.R;
import io.validate.memberme.databinding.ActivityChangePasswordBinding;
import io.validate.memberme.databinding.ActivityForgotBinding;
import io.validate.memberme.databinding.ActivityLoginBinding;
import io.validate.memberme.databinding.ActivityMainBinding;
import io.validate.memberme.databinding.ActivityOrganizationBinding;
import io.validate.memberme.databinding.ActivityRegisterBinding;
import io.validate.memberme.databinding.ActivitySplashBinding;
import io.validate.memberme.databinding.ActivityUpdateProfileBinding;

public class DataBinderMapperImpl extends DataBinderMapper {

    // R.layout ids need not be compile-time constants, hence if/else rather than switch.
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Uses the layout id alone; the generated mapper also checks the root view's tag and
        // throws on a mismatch.
        if (layoutId == R.layout.activity_splash) return new ActivitySplashBinding(component, view);
        if (layoutId == R.layout.activity_login) return new ActivityLoginBinding(component, view);
        if (layoutId == R.layout.activity_register) return new ActivityRegisterBinding(component, view);
        if (layoutId == R.layout.activity_forgot) return new ActivityForgotBinding(component, view);
        if (layoutId == R.layout.activity_change_password) return new ActivityChangePasswordBinding(component, view);
        if (layoutId == R.layout.activity_main) return new ActivityMainBinding(component, view);
        if (layoutId == R.layout.activity_update_profile) return new ActivityUpdateProfileBinding(component, view);
        if (layoutId == R.layout.activity_organization) return new ActivityOrganizationBinding(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Gives 0 for every tag, where the generated mapper returns the layout id that matches the
        // tag.
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
