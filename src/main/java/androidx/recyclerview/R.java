package androidx.recyclerview;

public final class R {
  private R() {}

  public static final class attr {
    /**
     * When set to true, a fast scroll bar is drawn on the RecyclerView
     *
     * <p>Must be a boolean value, either "true" or "false".
     */
    public static final int fastScrollEnabled = 2130968943;

    /**
     * A drawable to be used as the thumb for the fast scroller on the RecyclerView's horizontal
     * axis.
     */
    public static final int fastScrollHorizontalThumbDrawable = 2130968944;

    /**
     * A drawable to be used as the track for the fast scroller on the RecyclerView's horizontal
     * axis.
     */
    public static final int fastScrollHorizontalTrackDrawable = 2130968945;

    /**
     * A drawable to be used as the thumb for the fast scroller on the RecyclerView's vertical axis.
     */
    public static final int fastScrollVerticalThumbDrawable = 2130968946;

    /**
     * A drawable to be used as the track for the fast scroller on the RecyclerView's vertical axis.
     */
    public static final int fastScrollVerticalTrackDrawable = 2130968947;

    /** Controls how LayoutManagers should behave. */
    public static final int layoutManager = 2130969075;

    /** Used by LayoutManager's to determine how to lay out items. */
    public static final int reverseLayout = 2130969317;

    /** Default style for a RecyclerView. */
    public static final int recyclerViewStyle = 2130969312;

    /** Used by GridLayoutManagers to determine number of columns in the grid. */
    public static final int spanCount = 2130969360;

    /** Used by LayoutManager's to layout items from end of the list. */
    public static final int stackFromEnd = 2130969371;

    private attr() {}
  }

  public static final class dimen {
    /** The default size of a scroll bar's track and thumb. */
    public static final int fastscroll_default_thickness = 2131165329;

    /** The default margin of the scroll bar. */
    public static final int fastscroll_margin = 2131165330;

    /** The minimum track/thumb size. */
    public static final int fastscroll_minimum_range = 2131165331;

    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165342;

    public static final int item_touch_helper_swipe_escape_max_velocity = 2131165343;

    public static final int item_touch_helper_swipe_escape_velocity = 2131165344;

    private dimen() {}
  }

  public static final class id {
    public static final int item_touch_helper_previous_elevation = 2131362053;

    private id() {}
  }

  public static final class styleable {
    /**
     * Attributes that can be used with a RecyclerView.
     * <p>
     * includes android:orientation
     * @attr ref android.R.styleable#RecyclerView_android_orientation
     * @attr ref android.R.styleable#RecyclerView_android_clipToPadding
     * @attr ref android.R.styleable#RecyclerView_android_descendantFocusability
     * @attr ref androidx.recyclerview.R.styleable#RecyclerView_layoutManager
     * @attr ref androidx.recyclerview.R.styleable#RecyclerView_spanCount
     * @attr ref androidx.recyclerview.R.styleable#RecyclerView_reverseLayout
     * @attr ref androidx.recyclerview.R.styleable#RecyclerView_stackFromEnd
     * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollEnabled
     * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalThumbDrawable
     * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollVerticalTrackDrawable
     * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalThumbDrawable
     * @attr ref androidx.recyclerview.R.styleable#RecyclerView_fastScrollHorizontalTrackDrawable
     */
    public static final int[] RecyclerView = {
      0x010100c4, 0x010100eb, 0x010100f1,
      0x7f04016f, 0x7f040170, 0x7f040171, 0x7f040172,
      0x7f040173, 0x7f0401f3, 0x7f0402e5, 0x7f040310,
      0x7f04031b
    };

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#clipToPadding}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static final int RecyclerView_android_clipToPadding = 1;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#descendantFocusability}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static final int RecyclerView_android_descendantFocusability = 2;

    /**
     * <p>This symbol is the offset where the {@link android.R.attr#orientation}
     * attribute's value can be found in the {@link #RecyclerView} array.
     */
    public static final int RecyclerView_android_orientation = 0;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollEnabled}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * <p>When set to true, a fast scroll bar is drawn on the RecyclerView
     *
     * <p>Must be a boolean value, either "true" or "false".
     *
     * @attr name androidx.recyclerview:fastScrollEnabled
     */
    public static final int RecyclerView_fastScrollEnabled = 3;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollHorizontalThumbDrawable}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * <p>A drawable to be used as the thumb for the fast scroller on the RecyclerView's horizontal
     * axis.
     *
     * @attr name androidx.recyclerview:fastScrollHorizontalThumbDrawable
     */
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollHorizontalTrackDrawable}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * <p>A drawable to be used as the track for the fast scroller on the RecyclerView's horizontal
     * axis.
     *
     * @attr name androidx.recyclerview:fastScrollHorizontalTrackDrawable
     */
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollVerticalThumbDrawable}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * <p>A drawable to be used as the thumb for the fast scroller on the RecyclerView's vertical
     * axis.
     *
     * @attr name androidx.recyclerview:fastScrollVerticalThumbDrawable
     */
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#fastScrollVerticalTrackDrawable}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * <p>A drawable to be used as the track for the fast scroller on the RecyclerView's vertical
     * axis.
     *
     * @attr name androidx.recyclerview:fastScrollVerticalTrackDrawable
     */
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#layoutManager}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * <p>Controls how LayoutManagers should behave.
     *
     * @attr name androidx.recyclerview:layoutManager
     */
    public static final int RecyclerView_layoutManager = 8;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#reverseLayout}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * <p>Used by LayoutManager's to determine how to lay out items.
     * <p>Must be a boolean value, either "true" or "false".
     *
     * @attr name androidx.recyclerview:reverseLayout
     */
    public static final int RecyclerView_reverseLayout = 9;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#spanCount}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * <p>Used by GridLayoutManagers to determine number of columns in the grid.
     * <p>Must be an integer value, such as "<code>1</code>".
     *
     * @attr name androidx.recyclerview:spanCount
     */
    public static final int RecyclerView_spanCount = 10;

    /**
     * <p>This symbol is the offset where the {@link androidx.recyclerview.R.attr#stackFromEnd}
     * attribute's value can be found in the {@link #RecyclerView} array.
     *
     * <p>Used by LayoutManager's to layout items from end of the list.
     * <p>Must be a boolean value, either "true" or "false".
     *
     * @attr name androidx.recyclerview:stackFromEnd
     */
    public static final int RecyclerView_stackFromEnd = 11;

    private styleable() {}
  }
}
