// Stand-in for the data-binding compiler's generated code (not served as a package): the binding
// for layout/activity_organization.xml, holding only the views the activity uses.
package io.validate.memberme.databinding;

import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import io.validate.memberme.R;

public class ActivityOrganizationBinding extends ViewDataBinding {
    public final ImageView icBack;
    public final RecyclerView rc;

    public ActivityOrganizationBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        icBack = root.findViewById(R.id.ic_back);
        rc = root.findViewById(R.id.rc);
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
