package com.zenbeno.unitysdk.share;

/**
 * Constants for the social sharing results sent to Unity.
 */
public class ShareDefine {
    /**
     * The Unity object that gets OnSocialWorkerResult.
     */
    public static final String UNITY_SEND_GAMEOBJECT = "SocialWorker";
}
