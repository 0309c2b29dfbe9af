package com.renbevia.smartplus.presentation.refactor_view

import android.widget.CompoundButton
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.renbevia.smartplus.R
import com.renbevia.smartplus.SmartPlusApplication
import com.renbevia.smartplus.meshmanagement.MeshEngineManager
import com.renbevia.smartplus.utils.TestConstants

/** Network switch of the mesh test screen: keeps the chosen engine (on: TeLink) under TestConstants.meshSdkType and names it on the switch. */
class NetworkChangedListener(private val activity: MeshTestActivity) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        val category = if (isChecked) MeshEngineManager.EngineCategory.TeLinkMeshEngineCate
        else MeshEngineManager.EngineCategory.DefaultMeshEngineCate
        PreferenceManager.getDefaultSharedPreferences(SmartPlusApplication.appContext).edit {
            putInt(TestConstants.meshSdkType, category.value)
        }
        buttonView.text = if (isChecked) "Click Changed network\nnow : TeLink" else activity.getString(R.string.label_changed_network)
    }
}
