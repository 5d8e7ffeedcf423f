/*
 * Wraps one of two layouts behind a single ViewBinding and stores every view as Any, so the same
 * fields can hold different types. inflate builds variant 0 from the main activity layout. bind
 * checks a card layout for its buttons, container and labels, and produces variant 6 with a
 * CardView root. getRoot casts the stored root according to variant, so the variant must match the
 * root's real class. Callers must cast each field to the type their variant stores.
 */
package app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewbinding.ViewBinding
import androidx.viewbinding.ViewBindings

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.navigation.NavigationView

import np.com.softwel.swmaps.R

class CardItemBinding : ViewBinding {
    private val root: Any
    var btnDelete: Any?
    var btnEdit: Any?
    var lblSubtitle: Any?
    var lblTitle: Any?

    // selects the root type returned by getRoot()
    val variant: Int

    /**
     * General constructor: the caller picks the variant and must pass a root whose class getRoot
     * accepts for that variant.
     */
    constructor(
        root: ViewGroup,
        btnDelete: View,
        btnEdit: View,
        lblSubtitle: View,
        lblTitle: TextView,
        variant: Int
    ) {
        this.variant = variant
        this.root = root
        this.btnDelete = btnDelete
        this.btnEdit = btnEdit
        this.lblSubtitle = lblSubtitle
        this.lblTitle = lblTitle
    }

    override fun getRoot(): View {
        // Each cast doubles as a check, and a root of another class throws ClassCastException.
        // Values outside 0 to 5, such as the 6 that bind uses, expect a CardView.
        return when (variant) {
            0 -> root as DrawerLayout
            1 -> root as LinearLayout
            2,3,4,5 -> root as ConstraintLayout
            else -> root as CardView
        }

    }

    constructor(
        root: DrawerLayout,
        btnEdit: MapLayoutBinding,
        btnDelete: DrawerLayout,
        lblSubtitle: NavigationView,
        lblTitle: MaterialToolbar
    ) {
        // Always variant 0, so getRoot returns the DrawerLayout passed as root.
        this.variant = 0
        this.root = root
        this.btnEdit = btnEdit
        this.btnDelete = btnDelete
        this.lblSubtitle = lblSubtitle
        this.lblTitle = lblTitle
    }

    companion object {
        /**
         * Inflates MainActivity's root layout (activity_main) as variant 0: btnDelete holds the
         * DrawerLayout, btnEdit the map content binding, lblSubtitle the NavigationView and
         * lblTitle the toolbar.
         */
        @JvmStatic
        fun inflate(inflater: LayoutInflater): CardItemBinding {
            val root = inflater.inflate(R.layout.activity_main, null, false) as DrawerLayout
            // Unlike bind, these lookups use plain findViewById and give no named-id error
            // message.
            val content = MapLayoutBinding.bind(root.findViewById(R.id.activityMainContent))
            val navView = root.findViewById<NavigationView>(R.id.navView)
            val topAppBar = root.findViewById<MaterialToolbar>(R.id.topAppBar)
            // root is passed twice: once as the binding root and once as the btnDelete field.
            return CardItemBinding(root, content, root, navView, topAppBar)
        }

        @JvmStatic
        fun bind(view: View): CardItemBinding {
            val btnDelete = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnDelete)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.btnDelete))
            val btnEdit = ViewBindings.findChildViewById<ImageButton>(view, R.id.btnEdit)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.btnEdit))
            // container is only checked for presence and is not stored.
            ViewBindings.findChildViewById<ConstraintLayout>(view, R.id.container)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.container))
            val lblSubtitle = ViewBindings.findChildViewById<TextView>(view, R.id.lblSubtitle)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.lblSubtitle))
            val lblTitle = ViewBindings.findChildViewById<TextView>(view, R.id.lblTitle)
                ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(R.id.lblTitle))
            // The bound view itself must be a CardView, and variant 6 makes getRoot cast it back
            // to CardView.
            return CardItemBinding(view as CardView, btnDelete, btnEdit, lblSubtitle, lblTitle, 6)
        }
    }
}
