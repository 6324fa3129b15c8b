package com.bytedance.sdk.openadsdk;

/** Stand-in for the Pangle ad SDK's constants (com.bytedance.sdk.openadsdk.TTAdConstant). */
public class TTAdConstant {

    public static final int HORIZONTAL = 1;
    public static final int VERTICAL = 2;

    public enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
