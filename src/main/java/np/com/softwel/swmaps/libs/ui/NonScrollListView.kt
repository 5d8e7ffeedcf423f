/*
 * Lets a ListView grow to fit all its rows instead of scrolling. It measures with a very large
 * AT_MOST height and writes the result back into its layout params.
 */
package np.com.softwel.swmaps.libs.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * A ListView that does not scroll by itself: it measures to the full height of all its rows, so a
 * short list (such as an attribute's checklist) can sit inside an outer scrolling view.
 */
class NonScrollListView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ListView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // AT_MOST with the largest size the spec can hold lets the list report every row's height.
        val expandedHeight = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, expandedHeight)
        // Writing the measured height into the params keeps the parent's later layout passes at
        // full height. When no params are set yet, this step does nothing.
        layoutParams?.height = measuredHeight
    }
}
