/*
 * Process-wide statics: the session values stay null until other code sets them, and the four
 * blob-store values are copied from the settings once, when the class loads.
 */
package com.brisaria.ITCloyalty.app;

/**
 * The signed-in user's session, and the blob store's credentials: those four are settings holding
 * text sealed with Encryptor, and are only ever read through Encryptor.decrypt.
 */
public class CommonUtilities {

    public static String APP_VERSION;
    public static String USER_ID;
    public static String PASS_ID;
    public static String loginToken;
    public static String orgz;

    public static String Account_Key = AppConfig.getValue("Account_Key");
    public static String Account_Name = AppConfig.getValue("Account_Name");
    public static String Container = AppConfig.getValue("Container");
    public static String Blob_Url = AppConfig.getValue("Blob_Url");
}
