/*
 * Appends text to files and builds timestamp strings for file names. getResourceFolderPath returns
 * a folder path that ends in a separator, which is the form Write's filePath needs, because Write
 * joins path, name and ".txt" with no separator of its own. Write returns the full path it wrote
 * to, or an empty string if it failed.
 */
package com.renlato.sdk.bluetooth_framework.common;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {
    /**
     * The folder sits under the external storage root and ends with a separator, so a file name
     * can be appended directly.
     */
    private final static String Path =  Environment.getExternalStorageDirectory()+ File.separator + "TZ_Config" + File.separator;

    //写入文件
    public static String Write(String res,String fileName,String filePath){
        String filenameTemp = "";
        try{
            // filePath must end with a separator, for example "/a/" plus "log" gives "/a/log.txt".
            // The file opens in append mode and is encoded as gb2312.
            filenameTemp = filePath + fileName + ".txt";
            File file = new File(filenameTemp);
            // Both handles are closed whether or not the write succeeds.
            try (FileOutputStream outStream = new FileOutputStream(file,true);
                 OutputStreamWriter writer = new OutputStreamWriter(outStream, "gb2312")) {
                writer.write(res);
                writer.flush();
            }
        }
        catch (Exception e){
            Log.e("Write", "无法写入。异常：" + e.toString());
            // An empty return is how callers learn that the write failed.
            filenameTemp = "";
        }
        return  filenameTemp;
    }

    public static String GetFileName(){
        String  res="";
        try{
            Date d = new Date();
            // Both name builders return an empty string if formatting throws.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");
            res = formatter.format(d);
        }
        catch (Exception e){}
        return res;
    }

    public static String GetDayFileName(){
        String  res="";
        try{
            Date d = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            res = formatter.format(d);
        }
        catch (Exception e){}
        return res;
    }

    /**
     * 判断是否存在sd卡
     *
     * @return true：存在；false：不存在
     */
    public static boolean isExistSDCard() {
        String sdStatus = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount gives false.
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        return true;
    }

    public static String getResourceFolderPath() {
        File dic = new File(Path);
        if (!dic.exists()) {
            // mkdir creates only the last folder level, and the path is returned either way.
            dic.mkdir();
        }
        return Path ;
    }
}
