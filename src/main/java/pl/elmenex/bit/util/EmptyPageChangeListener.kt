/*
 * No-op page listener; MainActivity delegates the callbacks it does not use to it.
 */
package pl.elmenex.bit.util

import androidx.viewpager.widget.ViewPager

object EmptyPageChangeListener: ViewPager.OnPageChangeListener{
    override fun onPageSelected(position: Int) {
    }
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }
    override fun onPageScrollStateChanged(state: Int) {
    }
}
