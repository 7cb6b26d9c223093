/*
 * Static helpers for Android screens: they build folder paths under external storage and create
 * missing folders on first use, show toasts and simple OK/Cancel dialogs, start or finish
 * activities with optional transition animations, and set title-bar and fullscreen window flags.
 * The picture path is built on top of the root path, so asking for it creates both folder levels.
 * The title helpers call requestWindowFeature, which Android only accepts before the activity's
 * content view is set, so they belong early in onCreate.
 */
package com.alvinia.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;

public class c_window
{
    //-----------------------------------------------------
    private static final  String m_str_app_dir_root_name="wiequan";
    /**
     * Subfolder inside the app folder; the leading dot marks it as hidden by filesystem
     * convention.
     */
    private static final  String m_str_app_dir_pic=".wq_pic_im";
    //-----------------------------------------------------
    public static String get_sdcard_root_dir()
    {
        // The trailing slash lets callers append a name directly, e.g. a root of /sdcard becomes
        // "/sdcard/".
        return Environment.getExternalStorageDirectory().getPath()+"/";
    }
    //******************************************************
    public static String get_app_dir_for_root()
    {
        // With root "/sdcard/" this gives "/sdcard/wiequan/".
        String s_dir=get_sdcard_root_dir()+m_str_app_dir_root_name+"/";
        File file=new File(s_dir);
        // mkdirs also creates missing parents; its result is not read, so the path is returned
        // even if creation fails.
        if(!file.exists())
        {
            file.mkdirs();
        }
        return s_dir;
    }
    //******************************************************
    public static String get_app_dir_for_pic()
    {
        // Calling the root getter first makes sure the app folder exists, giving e.g.
        // "/sdcard/wiequan/.wq_pic_im/".
        String s_dir=get_app_dir_for_root()+m_str_app_dir_pic+"/";
        File file=new File(s_dir);
        if(!file.exists())
        {
            file.mkdirs();
        }
        return s_dir;
    }
    //******************************************************
    public static void show_tips(Context context, String message, Boolean b_long)
    {
        // b_long is a boxed Boolean, so passing null throws NullPointerException on unboxing.
        Toast.makeText(context,message,b_long?Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
    }
    public static void show_tips(Context context, String message)
    {
        show_tips(context,message,false);
    }

    /**
     * 启动Activity
     * @param activity
     * @param b_finish:启动后是否结束当前界面
     */
    public static void show_activity(Activity activity, Class<?> target, Boolean b_finish)
    {
        Intent intent=new Intent(activity,target);
        activity.startActivity(intent);
        // Finishing after startActivity removes the current screen from the back stack, so Back
        // does not return to it; a null b_finish throws on unboxing.
        if(b_finish)
        {
            activity.finish();
        }
    }
    public static void show_activity(Activity activity,Class<?> target, Boolean b_finish
            ,int id_anim_from,int id_anim_out)
    {
        Intent intent=new Intent(activity,target);
        // Delegates to the Intent overload so the start, finish and animation steps live in one
        // place.
        show_activity(activity, b_finish, intent, id_anim_from, id_anim_out);
    }
    public static void show_activity(Activity activity, Boolean b_finish,Intent intent
            ,int id_anim_from,int id_anim_out)
    {
        activity.startActivity(intent);
        if(b_finish)
        {
            activity.finish();
        }
        // Called right after startActivity or finish so it applies to that transition; the first
        // id animates the incoming screen, the second the outgoing one.
        activity.overridePendingTransition(id_anim_from,id_anim_out);
    }
    public static void show_activity_result(Activity activity,Boolean b_finish,Intent intent
            , int requestCode,int id_anim_from,int id_anim_out)
    {
        // The result comes back to this activity's onActivityResult with the same requestCode.
        activity.startActivityForResult(intent, requestCode);
        if(b_finish)
        {
            activity.finish();
        }
        activity.overridePendingTransition(id_anim_from, id_anim_out);
    }
    public static void activity_finsh_animation(Activity activity,int resid_enter,int resid_exit)
    {
        // Same order as above: finish first, then override the exit animation.
        activity.finish();
        activity.overridePendingTransition(resid_enter,resid_exit);
    }
    //******************************************************
    public static class c_full_screen
    {
        public static void capture()
        {

        }
        //******************************************************
        public static void remove_window_title(Activity activity)
        {
            // Like every requestWindowFeature call, this must run before setContentView.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        //******************************************************
        public static void enable(Activity activity)
        {
            // addFlags ORs in FLAG_FULLSCREEN, hiding the status bar; disabled clears only that
            // bit.
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        //******************************************************
        public static void disabled(Activity activity)
        {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        //******************************************************
        /**
         * remove title
         */
        public static void ini(Activity activity)
        {
            // Only removes the title; fullscreen still needs enable.
            remove_window_title(activity);
        }
    }

    /**
     * setFlags with the mask equal to the flag sets just that bit and leaves the other window
     * flags alone.
     */
    public static void activity_title_remove_fullscreen(Activity activity){
        //去掉窗口标题
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置全屏
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * duration is passed straight through to the Toast, so it should be Toast.LENGTH_SHORT or
     * Toast.LENGTH_LONG.
     */
    public static void showToast(Activity activity,String content,int duration){
        Toast.makeText(activity, content, duration).show();
    }
    /**
     * FLAG_FORCE_NOT_FULLSCREEN keeps the status bar visible while the title bar is removed.
     */
    public static void activity_titile_remove_no_fullscreen(Activity activity){
        //去掉窗口标题
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //设置状态栏
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
    /**
     * FEATURE_LEFT_ICON keeps the title bar and reserves a slot for an icon on its left.
     */
    public static void activity_title_show_no_fullscreen(Activity activity){
        // 设置窗口特征：标题栏左侧图标
        activity.requestWindowFeature(Window.FEATURE_LEFT_ICON);
        //设置状态栏
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }
    public static class c_dialog_message
    {
        public static void show(Context context,String str_title,String str_message
                ,DialogInterface.OnClickListener on_ok
                ,DialogInterface.OnClickListener on_cancel)
        {
            // Builds and shows the dialog in one call; a null listener still leaves its button
            // able to dismiss the dialog.
            AlertDialog.Builder builder=new AlertDialog.Builder(context);
            builder.setTitle(str_title);
            builder.setMessage(str_message);
            // Button labels are fixed English text, not string resources.
            builder.setPositiveButton("Ok",on_ok);
            builder.setNegativeButton("Cancel",on_cancel);
            builder.show();
        }
    }
}
