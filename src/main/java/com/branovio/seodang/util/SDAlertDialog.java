/*
 * Builds AlertDialog.Builder objects for common prompts and shows them on the main thread. Every
 * builder starts from getBuilderImpl, which sets the app icon and the app name as title; the
 * factory methods then replace the title, set a message and attach one to three buttons, so
 * callers get back an unshown builder they may still change. showDialog is the step that displays
 * a builder, calling show() directly on the main thread or posting it to a main-looper Handler
 * from any other thread.
 */
package com.branovio.seodang.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.branovio.seodang.R;

public class SDAlertDialog {
    static AlertDialog thisDialog;
    /**
     * Created when the class loads and bound to the main looper, so posted work runs on the UI
     * thread whichever thread calls showDialog.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 현재 스레드가 메인 스레드라면 show() 를 바로 호출하고 아니면 이벤트 핸들러에 post 함.
     * @param target
     */
    public static void showDialog(final AlertDialog.Builder target){
        // 현재 스레드가 메인이면 바로 show 호출
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            // show() creates the dialog from the builder and displays it; the returned dialog is
            // discarded, so this class gives callers no handle to dismiss it.
            target.show();

            // 메인 스레드가 아닐 경우 메인 스레드의 이벤트 핸들러에 post 요청
        } else {
            // The builder is read only when the runnable runs, so showDialog returns before any
            // dialog exists and changes made to the builder after the call can still appear.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.show();
                }
            });
        }
    }

    /**
     * 기본 제목에 메시지만 지정한 안내 다이얼로그.
     * @param context : 사용하고자 하는 컨텍스트
     * @param message_id : 메시지 리소스 id
     * @return :  return Builder
     */
    public static AlertDialog.Builder getSimpleAnnounce(Context context, int message_id) {
        // -1 fails the title_id > -1 test, so the dialog keeps the app-name title from
        // getBuilderImpl.
        return getSimpleAnnounce(context, -1, message_id);
    }

    /**
     * 안내 다이얼로그. title_id 가 0 이상일 때만 제목을 지정함.
     * @param context : 사용하고자 하는 컨텍스트
     * @param title_id : title 에 맞는 리소스 id
     * @param message_id : 메시지의 리소스 id
     * @return :  return Builder
     */
    public static AlertDialog.Builder getSimpleAnnounce(Context context, int title_id, int message_id) {
        // The confirm button uses simpleCancelListener, so pressing it cancels rather than merely
        // dismisses, and any cancel listener set on the builder fires.
        AlertDialog.Builder simpleAnnounceBuilder = getBuilderImpl(context)
                .setMessage(message_id)
                .setPositiveButton(R.string.common_confirm_text, simpleCancelListener);
        // Any negative id keeps the default title; 0 passes the check and is handed to setTitle as
        // a resource id.
        if (title_id > -1) simpleAnnounceBuilder.setTitle(title_id);
        return simpleAnnounceBuilder;
    }

    /**
     * The caller supplies the single button's label and listener, unlike getconfirmDialog, which
     * fixes the label to the common confirm text.
     */
    static public AlertDialog.Builder getOneButtonDialog(Context context, int title_id, int message_id, int ok_button_id, DialogInterface.OnClickListener listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message_id)
                .setPositiveButton(ok_button_id, listener);
    }

    /**
     * Both button labels and both listeners come from the caller; neither button gets a default.
     */
    static public AlertDialog.Builder getTwoButtonDialog(Context context, int title_id, int message_id, int ok_button_id, int cancel_button_id,
                                                         DialogInterface.OnClickListener ok_listener, DialogInterface.OnClickListener cancel_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message_id)
                .setPositiveButton(ok_button_id, ok_listener)
                .setNegativeButton(cancel_button_id, cancel_listener);
    }

    /**
     * Same buttons as getConfirmCancelDialog but takes the message as a resource id; the two names
     * differ only in letter case.
     */
    static public AlertDialog.Builder getconfirmCancelDialog(Context context, int title_id, int message_id, DialogInterface.OnClickListener ok_listener,
                                                             DialogInterface.OnClickListener cancel_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message_id)
                .setPositiveButton(R.string.common_confirm_text, ok_listener)
                .setNegativeButton(R.string.common_cancel_text, cancel_listener);
    }

    /**
     * Three buttons: the caller-labelled positive, a neutral "later" and a negative "cancel", each
     * with its own listener.
     */
    static public AlertDialog.Builder getReviewDialog(Context context, int title_id, int message_id,
                                                      int review_button_id,
                                                      DialogInterface.OnClickListener review_listener,
                                                      DialogInterface.OnClickListener later_listener,
                                                      DialogInterface.OnClickListener cancel_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message_id)
                .setPositiveButton(review_button_id, review_listener)
                .setNeutralButton(R.string.common_later_text, later_listener)
                .setNegativeButton(R.string.common_cancel_text, cancel_listener);
    }

    /**
     * String-message counterpart of getconfirmCancelDialog, for text built at run time.
     */
    static public AlertDialog.Builder getConfirmCancelDialog(Context context, int title_id, String message, DialogInterface.OnClickListener ok_listener,
                                                             DialogInterface.OnClickListener cancel_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message)
                .setPositiveButton(R.string.common_confirm_text, ok_listener)
                .setNegativeButton(R.string.common_cancel_text, cancel_listener);
    }

    /**
     * Same body as getconfirmCancelDialog but an instance method, so it needs an SDAlertDialog
     * object to call.
     */
    public AlertDialog.Builder getNonStaticConfirmCancelDialog(Context context, int title_id, int message_id,
                                                               DialogInterface.OnClickListener ok_listener, DialogInterface.OnClickListener cancel_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message_id)
                .setPositiveButton(R.string.common_confirm_text, ok_listener)
                .setNegativeButton(R.string.common_cancel_text, cancel_listener);
    }

    /**
     * Identical in content to getconfirmCancelDialog and likewise needs an instance.
     */
    public AlertDialog.Builder getNotiLearnDialog(Context context, int title_id, int message_id,
                                                  DialogInterface.OnClickListener ok_listener, DialogInterface.OnClickListener cancel_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message_id)
                .setPositiveButton(R.string.common_confirm_text, ok_listener)
                .setNegativeButton(R.string.common_cancel_text, cancel_listener);
    }

    static public AlertDialog.Builder getForgotPassConfirmCancelDialog(Context context, int title_id, int message_id,
                                                                       String message_name, DialogInterface.OnClickListener ok_listener) {
        // The order of the two message parts follows the device language: for Korean the given
        // name comes first, e.g. name "X" yields "X\n<text of message_id>"; otherwise the resource
        // text comes first and the name follows on a new line.
        if ( context.getResources().getConfiguration().locale.getLanguage().equals("ko"))
        {
            // Cancel always uses simpleCancelListener; only the confirm action comes from the
            // caller.
            return getBuilderImpl(context)
                    .setTitle(title_id)
                    .setMessage(message_name+'\n'+context.getResources().getString(message_id))
                    .setPositiveButton(R.string.common_confirm_text, ok_listener)
                    .setNegativeButton(R.string.common_cancel_text, simpleCancelListener);
        }else{
            return getBuilderImpl(context)
                    .setTitle(title_id)
                    .setMessage(context.getResources().getString(message_id)+'\n'+message_name)
                    .setPositiveButton(R.string.common_confirm_text, ok_listener)
                    .setNegativeButton(R.string.common_cancel_text, simpleCancelListener);

        }

    }

    /**
     * Single button with the shared confirm label; the overloads below take the message, or both
     * title and message, as plain strings.
     */
    static public AlertDialog.Builder getconfirmDialog(Context context, int title_id, int message_id, DialogInterface.OnClickListener ok_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message_id)
                .setPositiveButton(R.string.common_confirm_text, ok_listener);
    }

    /**
     * Same as getconfirmDialog except that the button shows the retry label.
     */
    static public AlertDialog.Builder getRetryDialog(Context context, int title_id, int message_id, DialogInterface.OnClickListener ok_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message_id)
                .setPositiveButton(R.string.common_retry_text, ok_listener);
    }

    /**
     * Uses the okay label, a separate string resource from the confirm label used elsewhere.
     */
    static public AlertDialog.Builder getOkDialog(Context context, int title_id, int message_id, DialogInterface.OnClickListener ok_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message_id)
                .setPositiveButton(R.string.common_okay_text, ok_listener);
    }

    static public AlertDialog.Builder getconfirmDialog(Context context, int title_id, String message, DialogInterface.OnClickListener ok_listener) {
        return getBuilderImpl(context)
                .setTitle(title_id)
                .setMessage(message)
                .setPositiveButton(R.string.common_confirm_text, ok_listener);
    }

    static public AlertDialog.Builder getconfirmDialog(Context context, String title, String message, DialogInterface.OnClickListener ok_listener) {
        return getBuilderImpl(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.common_confirm_text, ok_listener);
    }

    /**
     * Holds no state, so one shared instance serves every dialog; cancel() runs any cancel
     * listener and then dismisses.
     */
    static public final DialogInterface.OnClickListener simpleCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.cancel();
        }
    };

    /**
     * Starting point for every factory method here; the app-name title it sets is overwritten by
     * setTitle in all of them except getSimpleAnnounce with a negative title id.
     */
    private static AlertDialog.Builder getBuilderImpl(Context context) {
        final AlertDialog.Builder dialogTemplate = new AlertDialog.Builder(context)
                .setIcon(R.drawable.app_icon)
                .setTitle(R.string.app_name);

        return dialogTemplate;
    }

}
