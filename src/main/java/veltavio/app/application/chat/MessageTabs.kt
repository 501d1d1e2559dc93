/*
 * Builds a screen with two tabs, "Buying" and "Selling", over a ViewPager backed by
 * SectionsPagerAdapter. Tabs and pager are linked in both directions, so swiping and tapping stay
 * in step.
 */
package veltavio.app.application.chat

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import veltavio.app.application.R
import veltavio.app.application.ui.tabs.SectionsPagerAdapter

class MessageTabs : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_tabs)

        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)

        tabLayout.addTab(tabLayout.newTab().setText("Buying"))
        tabLayout.addTab(tabLayout.newTab().setText("Selling"))
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL


        // tabCount is read here, so both tabs must be added first; it is 2 at this point.
        val adapter = SectionsPagerAdapter(this, supportFragmentManager, tabLayout.tabCount)
        viewPager.adapter = adapter
        // Swiping the pager updates which tab is selected.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))


        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tapping tab 0 or 1 moves the pager to the page with the same index.
                viewPager.setCurrentItem(tab.position)
            }

            // Unselecting or reselecting a tab needs no action.
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

    }

}
