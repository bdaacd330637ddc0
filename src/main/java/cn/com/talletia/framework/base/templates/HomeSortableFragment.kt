package cn.com.talletia.framework.base.templates

/** A page of the home screen. */
interface HomeSortableFragment {
    /** The page's place among the home pages. */
    val index: Int

    /** Called when the home screen shows the page. */
    fun onPageSelected()
}
