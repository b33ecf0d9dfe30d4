/*
 * Holds shared static preference keys and small type numbers; every field is public and non-final,
 * and supportOverseaFlag starts false until something sets it.
 */
package com.zalratec.uc;

public class UserConfig {

    static public boolean supportOverseaFlag;
    static public String supportOverseaKey = "support_oversea";

    public static String emailRegType = "email_reg_type";

    public static String initUserKey = "init_user";

    public static int typeOneAlt = 1;

    public static int typeTwoAlt = 2;

    public static int typeThree = 3;

    public static int typeTwo = 2;

    public static int typeOne = 1;

    public static String userOpKey = "user_op";


}
