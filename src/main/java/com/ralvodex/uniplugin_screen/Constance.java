package com.ralvodex.uniplugin_screen;

import java.io.File;

/**
 * ScreenModule 交给 ScreenCaptureService 的录屏参数
 */
public class Constance {
    //录屏的文件路径
    public static String filePath;
    //录屏的名称
    public static String fileName;
    //是否开启麦克风
    public static boolean isMicrophone;
    //录屏文件
    public static File fileNew;
}
