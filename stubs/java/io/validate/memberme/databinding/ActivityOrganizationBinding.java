// Stand-in for the data-binding compiler's generated code (not served as a package): the binding
// for layout/activity_organization.xml, holding only the views the activity uses.
package io.validate.memberme.databinding;

import android.view.View;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.databinding.DataBindingComponent;

import io.validate.memberme.R;

public class ActivityOrganizationBinding extends LayoutBinding {
    public final ImageView icBack;
    public final RecyclerView rc;

    public ActivityOrganizationBinding(DataBindingComponent component, View root) {
        super(component, root);
        icBack = root.findViewById(R.id.ic_back);
        rc = root.findViewById(R.id.rc);
    }
}
