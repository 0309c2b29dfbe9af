// Stand-in for the Telink SIG-mesh SDK's FileSystem (Java-serialized objects under context.getFilesDir()).
package com.telink.ble.mesh.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class FileSystem {
    public static boolean writeAsObject(Context context, String fileName, Object obj) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), fileName)))) {
            out.writeObject(obj);
            return true;
        } catch (Exception e) {
            MeshLogger.e("writeAsObject " + fileName + ": " + e);
            return false;
        }
    }

    public static Object readAsObject(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            MeshLogger.e("readAsObject " + fileName + ": " + e);
            return null;
        }
    }
}
