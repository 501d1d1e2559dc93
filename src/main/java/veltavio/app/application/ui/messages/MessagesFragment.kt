/*
 * Builds a two-tab messages screen. onCreateView inflates the layout and fills a ViewPager with a
 * Buying page and a Selling page through the nested Adapter, then links the TabLayout to that
 * pager. setupViewPager has to run before setupWithViewPager, so the tabs are built from an
 * adapter that already holds both pages.
 */
package veltavio.app.application.ui.messages

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import veltavio.app.application.R
import veltavio.app.application.ui.tabs.BuyingFragment
import veltavio.app.application.ui.tabs.SellingMessageFragment

class MessagesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView= inflater.inflate(R.layout.fragment_dashboard, container, false)
        val vp: ViewPager =rootView.findViewById(R.id.view_pager)
        setupViewPager(vp)
        val tabLayout:TabLayout=rootView.findViewById(R.id.tabs)
        tabLayout.setupWithViewPager(vp)
        return rootView
    }

    /**
     * Serves pages by index from two parallel lists. addFragment appends to both, so the fragment
     * at position n always gets title n. A null manager throws at construction because of the !!.
     */
    class Adapter (manager: FragmentManager?) : FragmentPagerAdapter(manager!!){
        private val mFragmentList: MutableList<Fragment> = ArrayList()
        private val mFragmentTitleList: MutableList<String> = ArrayList()

        override fun getItem(position: Int): Fragment {
            return mFragmentList[position]
        }

        override fun getCount(): Int {
            return mFragmentList.size
        }

        fun addFragment(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitleList[position]
        }

    }

    /**
     * childFragmentManager nests the pages under this fragment. The order of the addFragment calls
     * sets the tab order: Buying at 0 and Selling at 1.
     */
    private fun setupViewPager(viewPager: ViewPager){
        val adapter = Adapter(
                childFragmentManager
        )
        adapter.addFragment(BuyingFragment(), "Buying")
        adapter.addFragment(SellingMessageFragment(), "Selling")

        viewPager.adapter = adapter
    }
}
