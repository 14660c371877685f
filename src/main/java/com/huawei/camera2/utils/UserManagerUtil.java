/*
 * Finds which Android user the running process belongs to by calling the hidden
 * UserHandle.getUserId through reflection, and treats user 0 as the device owner.
 */
package com.huawei.camera2.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UserManagerUtil {

    public static int getUserId(int uid) {
        try {
            Class<?> clazz = Class.forName("android.os.UserHandle");
            Class[] parameters = {int.class};
            Method getUserId = clazz.getMethod("getUserId", parameters);

            Object[] values = {uid};
            // getUserId is static, so the receiver passed here is ignored; any reflection failure
            // caught below returns -1, which isDeviceOwner reads as not the owner.
            return (Integer) getUserId.invoke(clazz, values);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return -1;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return -1;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return -1;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static boolean isDeviceOwner() {
        int myUid = android.os.Process.myUid();
        int userId = getUserId(myUid);
        return userId == 0;
    }
}
