/*
 * Hosts three tabs in one container. The fragment mapped to the tapped bottom-navigation item
 * replaces the current one; each fragment is built once per activity and reused on every switch.
 */
package com.milevex.experiencecloud

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.milevex.experiencecloud.ui.files.FilesFragment
import com.milevex.experiencecloud.ui.home.HomeFragment
import com.milevex.experiencecloud.ui.mine.MineFragment

/**
 * The three tabs: Home (recording), Files and Mine.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Keys must match the item ids of nav_view's menu, because getValue throws for any id not
     * listed here.
     */
    private val fragments = mapOf(
        R.id.navigation_home to HomeFragment(),
        R.id.navigation_files to FilesFragment(),
        R.id.navigation_mine to MineFragment()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.hide()
        val navView = findViewById<BottomNavigationView>(R.id.nav_view)
        navView.setOnItemSelectedListener { item ->
            supportFragmentManager.beginTransaction()
                .replace(R.id.nav_host_container, fragments.getValue(item.itemId))
                .commit()
            // Returning true marks the tapped item as selected.
            true
        }
        // Setting the id fires the listener above, so Home is put in the container on create.
        navView.selectedItemId = R.id.navigation_home
    }
}
