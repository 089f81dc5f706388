// Stand-in for the data-binding compiler's generated code (not served as a package): the binding
// for layout/activity_main.xml, holding only the views the activity uses.
package io.validate.memberme.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;

import androidx.databinding.DataBindingComponent;

import io.validate.memberme.R;

/**
 * Unlike the generated binding, there are no static inflate or bind factories here. Each view is
 * found by its own findViewById call rather than in one mapBindings pass over the tree.
 */
public class ActivityMainBinding extends LayoutBinding {
    public final ConstraintLayout clCards;
    public final ConstraintLayout clSeparator;
    public final ConstraintLayout clVouchers;
    public final DrawerLayout drawerLayout;
    public final ImageView image;
    public final ImageView ivMenu;
    public final LinearLayout llRewards;
    public final TextView tvCardsText;
    public final TextView tvEmail;
    public final TextView tvEvents;
    public final TextView tvNumberOfCards;
    public final TextView tvNumberOfVouchers;
    public final TextView tvOrgainisation;
    public final TextView tvOrgainisationCount;
    public final TextView tvUsername;
    public final TextView tvVouchersText;

    public ActivityMainBinding(DataBindingComponent component, View root) {
        super(component, root);
        clCards = root.findViewById(R.id.clCards);
        clSeparator = root.findViewById(R.id.clSeparator);
        clVouchers = root.findViewById(R.id.clVouchers);
        drawerLayout = root.findViewById(R.id.drawer_layout);
        image = root.findViewById(R.id.image);
        ivMenu = root.findViewById(R.id.iv_menu);
        llRewards = root.findViewById(R.id.ll_rewards);
        tvCardsText = root.findViewById(R.id.tvCardsText);
        tvEmail = root.findViewById(R.id.tvEmail);
        tvEvents = root.findViewById(R.id.tvEvents);
        tvNumberOfCards = root.findViewById(R.id.tvNumberOfCards);
        tvNumberOfVouchers = root.findViewById(R.id.tvNumberOfVouchers);
        tvOrgainisation = root.findViewById(R.id.tvOrgainisation);
        tvOrgainisationCount = root.findViewById(R.id.tvOrgainisationCount);
        tvUsername = root.findViewById(R.id.tvUsername);
        tvVouchersText = root.findViewById(R.id.tvVouchersText);
    }
}
