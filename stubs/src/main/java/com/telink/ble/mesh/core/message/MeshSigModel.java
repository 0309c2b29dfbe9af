// Stand-in for the Telink SIG-mesh SDK's MeshSigModel (SIG model ids).
package com.telink.ble.mesh.core.message;

public enum MeshSigModel {
    /**
     * Only a subset of the SIG models is listed; Telink's enum has many more, such as the scene
     * and time models.
     */
    SIG_MD_CFG_SERVER(0x0000, "config server"),
    SIG_MD_G_ONOFF_S(0x1000, "Generic OnOff Server"),
    SIG_MD_G_ONOFF_C(0x1001, "Generic OnOff Client"),
    SIG_MD_G_LEVEL_S(0x1002, "Generic Level Server"),
    SIG_MD_G_LEVEL_C(0x1003, "Generic Level Client"),
    SIG_MD_G_POWER_LEVEL_S(0x1009, "Generic Power Level Server"),
    SIG_MD_G_POWER_LEVEL_SETUP_S(0x100A, "Generic Power Level Setup Server"),
    SIG_MD_LIGHTNESS_S(0x1300, "Light Lightness Server"),
    SIG_MD_LIGHTNESS_SETUP_S(0x1301, "Light Lightness Setup Server"),
    SIG_MD_LIGHT_CTL_S(0x1303, "Light CTL Server"),
    SIG_MD_LIGHT_CTL_SETUP_S(0x1304, "Light CTL Setup Server"),
    SIG_MD_LIGHT_CTL_TEMP_S(0x1306, "Light CTL Temperature Server"),
    SIG_MD_LIGHT_HSL_S(0x1307, "Light HSL Server"),
    SIG_MD_LIGHT_HSL_SETUP_S(0x1308, "Light HSL Setup Server"),
    SIG_MD_LIGHT_HSL_HUE_S(0x130A, "Light HSL Hue Server"),
    SIG_MD_LIGHT_HSL_SAT_S(0x130B, "Light HSL Saturation Server"),
    SIG_MD_LIGHT_XYL_S(0x130C, "Light xyL Server");

    public final int modelId;
    public final String modelName;

    MeshSigModel(int modelId, String modelName) {
        this.modelId = modelId;
        this.modelName = modelName;
    }

    public static MeshSigModel[] getDefaultSubList() {
        return new MeshSigModel[]{SIG_MD_G_ONOFF_S, SIG_MD_LIGHTNESS_S, SIG_MD_LIGHT_CTL_S, SIG_MD_LIGHT_CTL_TEMP_S, SIG_MD_LIGHT_HSL_S};
    }
}
