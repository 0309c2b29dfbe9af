/*
 * Shows a toolbar with an up arrow and two buttons: one opens AppleHomeKitActivity, the other
 * opens LoginActivity for local control. initView binds the views and then registers this activity
 * as the one click listener for both buttons, so onClick tells them apart by view id.
 */
package com.renbevia.smartplus.presentation.refactor_view.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import com.renbevia.smartplus.R
import com.renbevia.smartplus.presentation.refactor_view.applehomekit.AppleHomeKitActivity
import com.renbevia.smartplus.presentation.refactor_view.signin.LoginActivity
import com.renbevia.smartplus.refactor_common.BaseActivity

class MoreSpeakerActivity: BaseActivity(R.layout.activity_more_speaker), View.OnClickListener {

    private lateinit var toolbar: Toolbar
    private lateinit var buttonLocalControl: Button
    private lateinit var buttonAppleHomeKit: Button

    override fun initIntent() {
    }

    override fun initView(savedInstanceState: Bundle?) {
        toolbar = findViewById(R.id.toolbar)
        buttonLocalControl = findViewById(R.id.buttonLocalControl)
        buttonAppleHomeKit = findViewById(R.id.buttonAppleHomeKit)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Clearing the title leaves the toolbar with only the up arrow.
        supportActionBar?.title = null

        initListener()
    }

    private fun initListener() {
        buttonLocalControl.setOnClickListener(this)
        buttonAppleHomeKit.setOnClickListener(this)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation goes through the same handling as the back button before the default
        // result is returned.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.buttonAppleHomeKit -> {
                startActivity(Intent(this, AppleHomeKitActivity::class.java))
            }
            R.id.buttonLocalControl -> {
                val intent = Intent(this@MoreSpeakerActivity, LoginActivity::class.java)
                // Setting this extra to false marks the local-control path, as opposed to the
                // amazon_alexa one.
                intent.putExtra("amazon_alexa", false)
                // Request code 1 lets a result from LoginActivity be matched to this launch.
                startActivityForResult(intent, 1)
            }
        }

    }

}
