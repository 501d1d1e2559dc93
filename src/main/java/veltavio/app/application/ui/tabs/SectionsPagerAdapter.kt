/*
 * Supplies the fragment for each tab page: position 0 gets a BuyingFragment and every other
 * position gets a new SellingMessageFragment.
 */
package veltavio.app.application.ui.tabs

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class SectionsPagerAdapter(
    var context: Context,
    fm: FragmentManager,
    var totalTabs: Int
) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                BuyingFragment()
            }
            1 -> {
                SellingMessageFragment()
            }
            else -> {
                SellingMessageFragment()
            }
        }
    }

    /**
     * The page count comes from the constructor, so with totalTabs of 3, position 2 also gets a
     * SellingMessageFragment through the else branch.
     */
    override fun getCount(): Int {
        return totalTabs
    }


}
